/*
 * Shows Android contacts in a RecyclerView. Each row has an avatar and a name, plus a presence
 * icon and note when the contact has a matching SIP buddy. The adapter starts from the presenter's
 * cached list data and replaces it whenever the data flowable emits. Buddy presence and buddy list
 * changes only trigger rebinds, because each bind looks the buddy up again. Subscriptions are made
 * in onStart into a disposable set the caller owns, so the caller must call it after construction
 * and dispose the set to stop updates. Fast-scroller section lookups go to the sections of the
 * current data.
 */
package com.lanvino.voip.ui.shared.pickers

import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.ContactPickerPresenter.AdapterState
import com.lanvino.voip.ui.shared.pickers.ContactPickerPresenter.ListData

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class ContactPickerAdapter(
        private val adapterState: AdapterState,
        private var dataFlowable: Flowable<ListData>,
        private val onItemClicked: (item: AndroidContact) -> Unit,
        private val sipBuddies: SipBuddies,
        private val branding: Branding
) : RecyclerView.Adapter<ContactPickerAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Seeded from the presenter's cached data so rows can show before the flowable first emits;
     * each emission replaces it as a whole.
     */
    private var data = adapterState.cachedData

    fun onStart(startStopDisposables: CompositeDisposable) {
        sipBuddies.buddyPresenceChangedFlowable.subscribeOnStart(startStopDisposables) { item ->
            val position = data.items.indexOfFirst { it.contactId == item.contactId }
            if (position >= 0) {
                notifyItemChanged(position)
            }
        }
        // Bursts of buddy list updates are collapsed: the whole list is rebound only once 500 ms
        // pass with no further update, timed on the computation scheduler.
        sipBuddies.buddyListUpdatedFlowable
                .debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribeOnStart(startStopDisposables) {
                    notifyDataSetChanged()
                }

        dataFlowable.subscribeOnStart(startStopDisposables) {
            data = it
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.contact_picker_item)
        val vh = ViewHolder(view, branding)
        // The click reads vh.item when it happens, so it reports whichever contact the holder was
        // last bound to, not one fixed at creation.
        view.onClick { onItemClicked(vh.item) }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast assumes every list item is an AndroidContact; any other item type throws
        // ClassCastException here.
        val item = data.items[position] as AndroidContact

        holder.bind(data, item, sipBuddies)
    }

    override fun getSections() = data.sections.sections
    override fun getPositionForSection(sectionIndex: Int) = data.sections.getPositionForSection(sectionIndex)
    override fun getSectionForPosition(position: Int) = data.sections.getSectionForPosition(position)

    class ViewHolder(itemView: View, private val branding: Branding) : RecyclerView.ViewHolder(itemView) {

        private val avatar: ImageView = itemView.findViewById(R.id.contact_picker_item_avatar)
        private val presenceIcon: ImageView = itemView.findViewById(R.id.contact_picker_item_presence_image)
        private val name: TextView = itemView.findViewById(R.id.contact_picker_item_name)
        private val presenceText: TextView = itemView.findViewById(R.id.contact_picker_item_presence_text)

        lateinit var item: AndroidContact

        fun bind(data: ListData, item: AndroidContact, sipBuddies: SipBuddies) {
            this.item = item

            avatar.loadAvatar(Avatar.of(item.avatarUri))

            // The buddy is looked up on every bind, which is why presence and buddy list changes
            // only need notifyItemChanged or notifyDataSetChanged and no new data.
            val sipBuddy = sipBuddies.getSipBuddyByContactId(item.contactId)
            if (sipBuddy != null) {
                presenceIcon.setVisible(true)
                presenceIcon.setImageResource(sipBuddy.presence.status.iconResourceId)
                presenceIcon.contentDescription = presenceIcon.context.getString(sipBuddy.presence.status.stringResource)

                presenceText.setVisible(true)
                presenceText.text = sipBuddy.presence.getPresenceNote(presenceText.context)
            } else {
                presenceIcon.setVisible(false)
                presenceText.setVisible(false)
            }

            // Unfiltered data shows the plain display name; filtered data shows whatever
            // colorizeMatches returns after marking the query tokens in a spannable copy of the
            // name.
            name.text = when (data) {
                is ListData.Unfiltered -> item.nameForDisplay
                is ListData.Filtered -> {
                    val spannable = SpannableString(item.nameForDisplay)
                    data.queryFilter.colorizeMatches(spannable, data.queryTokens)
                }
            }
        }
    }
}
