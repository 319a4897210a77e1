/*
 * Shows the presenter's ListData in a RecyclerView and serves its section index to a fast-scroll
 * indexer. The adapter first shows adapterState.cachedData. After onStart subscribes, each new
 * ListData from dataFlowable is diffed against the previous one by buddyKey. The result and the
 * diff are then swapped in together. Rows read the selection from the shared AdapterState when
 * they bind, so a selection change needs only selectionStateChangedFor to rebind that one row.
 * Clicks are passed back as the bound Item through onItemClicked.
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

import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.tintWithColorProper
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.diffDataClassLists
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.BuddyPickerPresenter.AdapterState
import com.lanvino.voip.ui.shared.pickers.BuddyPickerPresenter.Item
import com.lanvino.voip.ui.shared.pickers.BuddyPickerPresenter.ListData

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class BuddyPickerAdapter(
    private val adapterState: BuddyPickerPresenter.AdapterState,
    private val dataFlowable: Flowable<BuddyPickerPresenter.ListData>,
    private val onItemClicked: (BuddyPickerPresenter.Item)->Unit,
    private val branding: Branding,
) : RecyclerView.Adapter<BuddyPickerAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Starts from the presenter's last computed list, so a recreated adapter can lay out rows at
     * once instead of waiting for the first emission.
     */
    private var data: ListData = adapterState.cachedData

    override fun getItemCount(): Int = data.items.size

    fun onStart(startStopDisposables: CompositeDisposable) {
        // The diff runs on the computation scheduler against the list of the previous update, so
        // only the assignment and dispatch below may touch the adapter; swapping data before
        // dispatching keeps positions consistent with the notifications.
        var diffBase = data
        // Each call opens a new subscription whose diff base is the data shown at that moment;
        // startStopDisposables must be cleared on stop, or two subscriptions would dispatch to the
        // same adapter.
        dataFlowable.observeOn(Schedulers.computation()).map { newData ->
            (newData to diffDataClassLists(diffBase.items, newData.items, Item::buddyKey)).also { diffBase = newData }
        }.subscribeOnStart(startStopDisposables) { (newData, diffResult) ->
            data = newData
            // Dispatching after the assignment means any rebinds caused by the notifications read
            // the new list.
            diffResult.dispatchUpdatesTo(this@BuddyPickerAdapter)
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

    fun selectionStateChangedFor(key: ChatParticipantKey) {
        // A key that is not in the current list gives -1 and is ignored, so a selection change for
        // a filtered-out buddy triggers no update.
        data.items.indexOfFirst { it.buddyKey == key }.takeIf { it >= 0 }?.let { position ->
            notifyItemChanged(position)
        }
    }

    /**
     * All three SectionIndexer calls go to the Sections built with the current data, so the index
     * always matches the list the adapter is showing.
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
        // The check mark is built once per holder, on its first selected bind, and is tinted with
        // the brand tint value current at that time.
        private val checkMark: Drawable by lazy {
            AppCompatResources.getDrawable(avatar.context, R.drawable.ic_checkmark)!!
                .tintWithColorProper(branding.colorBrandTint.value)
        }

        // Set on every bind and read by the click listener from onCreateViewHolder.
        lateinit var item: Item

        fun bind(
            item: Item,
            adapterState: AdapterState,
        ) {
            this.item = item
            // Selected buddies show a check mark in place of their avatar
            if (adapterState.selectedBuddies.map { it.chatParticipantKey }.contains(item.buddy.chatParticipantKey))
                avatar.getGlideSafe().load(checkMark).into(avatar)
            else
                avatar.loadAvatar(item.avatar)
            presenceIcon.setImageResource(item.presenceIcon)
            // presenceIconContentDescription is a string resource id, resolved here with the
            // view's context.
            presenceIcon.contentDescription = presenceIcon.context.getString(item.presenceIconContentDescription)
            teamsIcon.setVisible(item.teamBuddy)
            name.text = item.nameForDisplay
            presenceNote.text = item.presenceText
        }
    }
}
