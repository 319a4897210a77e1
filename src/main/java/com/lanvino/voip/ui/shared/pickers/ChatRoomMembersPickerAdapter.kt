/*
 * Shows the invite picker's buddies and also serves the fast-scroll sections for the same list.
 * After onStart, each new list from the presenter is diffed against the previous one on a
 * computation thread, then dispatched to this adapter. The shared AdapterState gives the starting
 * list and the set of selected buddy keys. That set decides, per row, whether the avatar or a
 * check mark is shown. When the selection changes, the caller redraws the one affected row through
 * selectionStateChangedFor.
 */
package com.lanvino.voip.ui.shared.pickers

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.tintWithColorProper
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.diffDataClassLists
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerPresenter.AdapterState
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerPresenter.Item
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerPresenter.ListData
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The buddies offered for a chat room, with a check mark in place of the avatar on selected ones;
 * also the fast-scroll section indexer.
 */
class ChatRoomMembersPickerAdapter(
    private val adapterState: AdapterState,
    private val dataFlowable: Flowable<ListData>,
    private val onItemClicked: (Item.Buddy) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<ChatRoomMembersPickerAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Starts from the presenter's cached list, so a recreated screen shows the last rows at once
     * instead of an empty list until the flowable emits.
     */
    private var data: ListData = adapterState.cachedData

    override fun getItemCount(): Int = data.items.size

    fun onStart(startStopDisposables: CompositeDisposable) {
        // diffBase advances inside map, on the computation thread, while data changes only in the
        // subscriber. So each diff compares two consecutive lists of the stream, whatever the
        // adapter currently holds. Rows are matched by buddyKey. The subscription is tied to the
        // given disposables.
        var diffBase = data
        dataFlowable.observeOn(Schedulers.computation()).map { newData ->
            (newData to diffDataClassLists(diffBase.items, newData.items, Item.Buddy::buddyKey)).also { diffBase = newData }
        }.subscribeOnStart(startStopDisposables) { (newData, diffResult) ->
            data = newData
            // data is replaced before the updates are dispatched, so that getItemCount and binding
            // already see the new list when RecyclerView reacts.
            diffResult.dispatchUpdatesTo(this@ChatRoomMembersPickerAdapter)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.buddy_picker_item)
        return ViewHolder(view, branding).also { holder ->
            holder.itemView.onClick { onItemClicked(holder.item) }
            branding.rippleOnTouchBounded(holder.itemView, ESetting.ColorSelection)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data.items[position], adapterState)
    }

    fun selectionStateChangedFor(key: XmppChatParticipantKey) {
        // Finds the row by key in the current list. A key that is absent, such as a buddy hidden
        // by the search text, makes indexOfFirst return -1, and then no row is touched.
        data.items.indexOfFirst { it.buddyKey == key }.takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    /**
     * The sections come from the same ListData as the items, so section positions match the rows
     * being shown.
     */
    override fun getSections() = data.sections.sections
    override fun getPositionForSection(sectionIndex: Int) = data.sections.getPositionForSection(sectionIndex)
    override fun getSectionForPosition(position: Int) = data.sections.getSectionForPosition(position)

    class ViewHolder(itemView: View, private val branding: Branding) : RecyclerView.ViewHolder(itemView) {

        private val avatar: ImageView = itemView.findViewById(R.id.buddy_picker_item_avatar)
        private val presenceIcon: ImageView = itemView.findViewById(R.id.buddy_picker_item_presence_icon)
        private val teamsIcon: ImageView = itemView.findViewById(R.id.buddy_picker_item_teams_icon)
        private val name: TextView = itemView.findViewById(R.id.buddy_picker_item_name)
        private val presenceNote: TextView = itemView.findViewById(R.id.buddy_picker_item_presence_text)
        // Built on first use in each holder, then reused. It is tinted with the brand tint value
        // as it was at that time.
        private val checkMark: Drawable by lazy {
            AppCompatResources.getDrawable(avatar.context, R.drawable.ic_checkmark)!!
                .tintWithColorProper(branding.colorBrandTint.value)
        }

        lateinit var item: Item.Buddy

        fun bind(item: Item.Buddy, adapterState: AdapterState) {
            this.item = item
            // Selection is read from the shared set at bind time, so a row shows a change once
            // notifyItemChanged rebinds it.
            if (adapterState.selectedBuddies.contains(item.buddyKey))
                avatar.getGlideSafe().load(checkMark).into(avatar)
            else
                avatar.loadAvatar(item.avatar)
            presenceIcon.setImageResource(item.presenceIcon)
            presenceIcon.contentDescription = presenceIcon.context.getString(item.presenceIconContentDescription)
            // The teams icon is hidden on every row of this picker.
            teamsIcon.setVisible(false)
            name.text = item.nameForDisplay
            presenceNote.text = item.presenceText
        }
    }
}
