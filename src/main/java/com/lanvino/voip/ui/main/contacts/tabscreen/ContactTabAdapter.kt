/*
 * Feeds a RecyclerView of contact rows from a ListData snapshot and also serves as its
 * SectionIndexer. It starts from cached data. Once onStart runs, it replaces the snapshot on each
 * dataFlowable emission and refreshes rows when SIP buddy presence or the buddy list changes,
 * putting those subscriptions in the caller's disposable set. Rows show an avatar, a presence
 * icon, a name and a note line, with query matches colored for filtered items.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabPresenter.Item
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabPresenter.ListData
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ContactTabAdapter(
    cachedData: ListData,
    private val dataFlowable: Flowable<ListData>,
    private val branding: Branding,
    private val sipBuddies: SipBuddies,
    private val onContactClicked: (Item) -> Unit,
    private val onContactLongClicked: (View, Item) -> Unit,
    private val state: State
)
    : RecyclerView.Adapter<ContactTabAdapter.ViewHolder>(), SectionIndexer {

    /**
     * The selected id is read only at bind time and only on tablets; changing it does not refresh
     * any rows by itself.
     */
    class State(
        var selectedContactId: String
    )

    class ViewHolder(
        itemView: View
    ): RecyclerView.ViewHolder(itemView) {
        lateinit var item: Item
        var presenceIcon: ImageView = itemView.findViewById(R.id.contact_tab_item_presence)
        var avatar: ImageView = itemView.findViewById(R.id.contact_tab_item_avatar)
        var name: TextView = itemView.findViewById(R.id.contact_tab_item_name)
        var additionalNote: TextView = itemView.findViewById(R.id.contact_tab_item_presence_note)
    }

    /**
     * Starts as the cached snapshot so rows appear before dataFlowable emits; counting, binding
     * and section lookups all read this field.
     */
    private var data: ListData = cachedData

    fun onStart(startStopDisposables: CompositeDisposable) {
        subscribeOnStart(sipBuddies.buddyPresenceChangedFlowable, startStopDisposables) { sipBuddy ->
            val position = data.items.indexOfFirst { sipBuddy.contactId == it.contact.contactId }

            if (position >= 0) {
                notifyItemChanged(position)
            }
        }

        // Debounced by 500 ms on the computation scheduler. A burst of updates, for example five
        // within 300 ms, yields one full refresh 500 ms after the last one.
        subscribeOnStart(sipBuddies.buddyListUpdatedFlowable.debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation()), startStopDisposables) {
            notifyDataSetChanged()
        }
        subscribeOnStart(dataFlowable, startStopDisposables) {
            data = it
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return data.items.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = data.items[position]
        viewHolder.item = item
        val contact = item.contact

        val context = viewHolder.itemView.context

        // Only tablets get a selection background; phones never have their background set here.
        if (AndroidUtils.Screen.isTablet(context)) {
            if (state.selectedContactId == contact.contactId) {
                viewHolder.itemView.setBackgroundColor(branding.selectionColor.value)
            } else {
                viewHolder.itemView.setBackgroundColor(Color.WHITE)
            }
        }

        // Both memory and disk caches are skipped, so the avatar is loaded again on every bind.
        // The default avatar shows while loading and when the URI is null.
        viewHolder.avatar.getGlideSafe()
            .load(contact.avatarUri)
            .placeholder(R.drawable.default_avatar)
            .fallback(R.drawable.default_avatar)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(viewHolder.avatar)

        val sipBuddy = sipBuddies.getSipBuddyByContactId(contact.contactId)
        // Contacts with no SIP buddy hide the icon; the explicit hide matters because a recycled
        // view may still show a previous row's icon.
        if (sipBuddy != null) {
            setVisible(viewHolder.presenceIcon, true)
            viewHolder.presenceIcon.setImageResource(sipBuddy.presence.getStatus().iconResourceId)
            viewHolder.presenceIcon.contentDescription = viewHolder.presenceIcon.context.getString(sipBuddy.presence
                .getStatus().stringResource)
        } else {
            setVisible(viewHolder.presenceIcon, false)
        }

        viewHolder.name.text = when (item) {
            is Item.Unfiltered -> {
                contact.nameForDisplay
            }
            is Item.Filtered -> {
                // Filtered rows show the name with the query tokens highlighted by the snapshot's
                // filter.
                val sp = SpannableString(contact.nameForDisplay)
                data.queryFilter.colorizeMatches(sp, data.queryTokens)
            }
        }

        when (item) {
            is Item.Unfiltered -> {
                // Unfiltered rows show the presence note, hidden when it is absent or empty.
                val note =
                    sipBuddy?.presence?.getPresenceNote(viewHolder.additionalNote.context)
                viewHolder.additionalNote.text = note
                setVisible(viewHolder.additionalNote, note?.isNotEmpty() == true)
            }
            is Item.Filtered -> {
                // Filtered rows show the matched field as prefix, colon and value. For example,
                // prefix Phone and value 555 give "Phone: 555" with the matching tokens colored.
                if (!item.matchedData.isNullOrEmpty()) {
                    setVisible(viewHolder.additionalNote, true)
                    val builder = SpannableStringBuilder()
                    builder.append(item.prefix)
                    builder.append(": ")
                    builder.append(data.queryFilter.colorizeMatches(
                        item.matchedData, data.queryTokens))
                    viewHolder.additionalNote.text = builder
                } else {
                    setVisible(viewHolder.additionalNote, false)
                }
            }
        }.ensureAllCasesAreHandled()
    }

    /**
     * Section lookups use the current snapshot's sections, which are replaced together with the
     * items.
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

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.contact_tab_item)
        val viewHolder = ViewHolder(view)

        // Listeners capture the holder rather than an item, so a click acts on whatever item was
        // bound last.
        view.onLongClick { onContactLongClicked(view, viewHolder.item) }
        view.onClick { onContactClicked(viewHolder.item) }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)

        return viewHolder
    }
}
