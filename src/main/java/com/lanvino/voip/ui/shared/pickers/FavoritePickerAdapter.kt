/*
 * Backs a contact picker list that shows selection marks, presence, highlighted query matches and
 * section indexes for fast scrolling. The adapter starts from the presenter's cached list data.
 * Once onStart is called, it replaces that data with each emission of dataFlowable. It also
 * redraws a single row when that buddy's presence changes, and redraws the whole list after
 * buddy-list updates settle. Each ViewHolder draws one AndroidContact, reading selection from the
 * shared AdapterState and presence from SipBuddies at bind time. Subscriptions go into the
 * caller's CompositeDisposable, so the caller decides how long they live.
 */
package com.lanvino.voip.ui.shared.pickers

import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.tintWithColorProper
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class FavoritePickerAdapter(private val adapterState: FavoritePickerPresenter.AdapterState,
                            private var dataFlowable: Flowable<FavoritePickerPresenter.ListData>,
                            private val onItemClicked: (AndroidContact) -> Unit,
                            private val sipBuddies: SipBuddies,
                            private val branding: Branding) : RecyclerView.Adapter<FavoritePickerAdapter.ViewHolder>(), SectionIndexer {

    class ViewHolder(
        itemView: View,
        private val branding: Branding
    ): RecyclerView.ViewHolder(itemView) {

        /**
         * Set on every bind and read by the click listener from onCreateViewHolder, so it names
         * the contact this recycled row currently shows.
         */
        lateinit var item: AndroidContact
        private val avatar: ImageView = itemView.findViewById(R.id.favorite_picker_item_avatar)
        private val presenceIcon: ImageView = itemView.findViewById(R.id.favorite_picker_item_presence_icon)
        private val name: TextView = itemView.findViewById(R.id.favorite_picker_item_name)
        private val presenceText: TextView = itemView.findViewById(R.id.favorite_picker_item_presence_text)

        /**
         * Built the first time this holder shows a selected row, tinted with the brand tint
         * colour, then reused.
         */
        private val checkMark by lazy {
            AppCompatResources.getDrawable(avatar.context, R.drawable.ic_checkmark)!!
                    .tintWithColorProper(branding.colorBrandTint.value)
        }

        fun bind(data: FavoritePickerPresenter.ListData, item: AndroidContact, adapterState: FavoritePickerPresenter.AdapterState, sipBuddies: SipBuddies) {
            this.item = item

            // Selection is matched by contactId rather than object identity, so a contact from
            // refreshed list data still shows as selected; a selected row swaps the avatar for the
            // checkmark.
            val selected = adapterState.selectedContacts.any { it.contactId == item.contactId }
            if (selected) {
                getGlideSafe(avatar).load(checkMark).into(avatar)
            } else {
                avatar.loadAvatar(Avatar.of(item.avatarUri))
            }

            val sipBuddy = sipBuddies.getSipBuddyByContactId(item.contactId)
            // Both branches set visibility because holders are recycled and may still show a
            // previous contact's presence.
            if (sipBuddy != null) {
                presenceIcon.setVisible(true)
                // A buddy found here is expected to have a presence; the !! throws if it is null.
                with(sipBuddy.presence!!.status) {
                    presenceIcon.setImageResource(iconResourceId)
                    presenceIcon.contentDescription = presenceIcon.context.getString(stringResource)
                }

                presenceText.setVisible(true)
                presenceText.text = sipBuddy.presence!!.getPresenceNote(presenceText.context)
            } else {
                presenceIcon.setVisible(false)
                presenceText.setVisible(false)
            }

            // Filtered data highlights the query tokens inside the display name; unfiltered data
            // shows the plain name.
            name.text = when (data) {
                is FavoritePickerPresenter.ListData.Unfiltered -> item.nameForDisplay
                is FavoritePickerPresenter.ListData.Filtered -> {
                    data.queryFilter.colorizeMatches(SpannableString(item.nameForDisplay), data.queryTokens)
                }
            }
        }

    }

    /**
     * Holds the cached data until dataFlowable emits, so the list can draw before the first
     * emission arrives.
     */
    private var data: FavoritePickerPresenter.ListData = adapterState.cachedData

    fun onStart(startStopDisposables: CompositeDisposable) {
        // Only the row whose contactId matches is redrawn; a buddy that is not in the current list
        // gives index -1 and is ignored.
        sipBuddies.buddyPresenceChangedFlowable.subscribeOnStart(startStopDisposables) { sipBuddy ->
            val index = data.items.indexOfFirst { it.contactId == sipBuddy.contactId }
            if (index >= 0) {
                notifyItemChanged(index)
            }
        }

        // Debouncing by 500 ms means a burst of updates arriving 100 ms apart produces one full
        // redraw, 500 ms after the last update.
        val buddyListFlowable = sipBuddies.buddyListUpdatedFlowable.debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation())
        buddyListFlowable.subscribeOnStart(startStopDisposables) {
            notifyDataSetChanged()
        }

        dataFlowable.subscribeOnStart(startStopDisposables) {
            data = it
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.favorite_picker_item)
        val holder = ViewHolder(view, branding)
        // The listener reads holder.item at click time, not at creation time, so it follows
        // whichever contact was last bound.
        view.onClick {
            this.onItemClicked(holder.item)
        }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data.items[position]
        holder.bind(data, item, adapterState, sipBuddies)
    }

    /**
     * The section queries pass through to the current data, so they change with each new list
     * emission.
     */
    override fun getSections(): Array<String> {
        return data.sections.sections
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return data.sections.getPositionForSection(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        return data.sections.getSectionForPosition(position)
    }

    /**
     * Redraws just the row for this contact after its selection changes, so the avatar or
     * checkmark updates; nothing happens if the id is not in the current list.
     */
    fun selectionStateChangedFor(id: String) {
        val index = data.items.indexOfFirst { it.contactId == id }
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }
}
