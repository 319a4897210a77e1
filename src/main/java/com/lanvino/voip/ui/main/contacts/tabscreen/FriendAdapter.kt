/*
 * A RecyclerView adapter for a friends list that renders in one of two modes. In unfiltered mode
 * rows show the formatted name and presence, and the SectionIndexer methods answer from the data's
 * Sections. In filtered mode, query matches in the name are highlighted, and a phone number
 * matching the first query token replaces the presence line. setData swaps the ListData and
 * redraws every row, and onBindViewHolder hands each ViewHolder its item, the shared AdapterState
 * and the current ListData. On tablets, the AdapterState's selected friend id decides which row
 * gets the selection background.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatter
import com.lanvino.common.controller.contacts.genband.getPhoneNumber
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

class FriendAdapter(
    private val genbandNameFormatter: GenbandNameFormatter,
    private val genbandContactModule: GenbandContactModule,
    private val onItemClicked: (FriendDataObject) -> Unit,
    private val onItemLongClicked: (View, FriendDataObject) -> Unit,
    private val branding: Branding,
    private var data: ListData,
    private val adapterState: AdapterState
) : RecyclerView.Adapter<FriendAdapter.ViewHolder>(), SectionIndexer {

    /**
     * The subclass picks how bind renders names and the presence line. Filtered always builds its
     * Sections from an empty list, so section indexing while filtering has no entries to work
     * from.
     */
    sealed class ListData(val items: List<FriendDataObject>, val sections: Sections) {

        class Unfiltered(items: List<FriendDataObject>, sections: Sections) : ListData(items, sections)

        class Filtered(
            items: List<FriendDataObject>,
            val queryFilter: QueryFilter,
            val queryTokens: QueryFilter.QueryTokens) : ListData(items, Sections(listOf()))
    }

    /**
     * This one mutable object is shared by the adapter and every bind call. Clicks write to it on
     * tablets, and bind reads it to colour the selected row.
     */
    class AdapterState(var selectedFriendId: String?) {
    }

    // Section indexing uses the sections of the current data
    private val sections: Sections get() = data.sections

    override fun getItemCount(): Int {
        return data.items.size
    }

    /**
     * This is a full refresh rather than item diffs, so every visible row is rebound against the
     * new ListData type. That matters because the same item renders differently when filtered.
     */
    fun setData(newData: ListData) {
        data = newData
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data.items[position], adapterState, data)
    }

    /**
     * Listeners are attached once per holder and read mItem when they fire, so they always act on
     * the item most recently bound into that holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflateForRecycler(parent, R.layout.friend_tab_item)
        val viewHolder = ViewHolder(v, branding, genbandNameFormatter, genbandContactModule)
        v.onClick {
            onItemClicked(viewHolder.mItem)
            // On tablets the clicked friend becomes the selection. A full refresh is needed so the
            // previously selected row loses its highlight and the new one gains it.
            if (AndroidUtils.Screen.isTablet(v.context)) {
                adapterState.selectedFriendId = viewHolder.mItem.uniqueIdentifier
                notifyDataSetChanged()
            }
        }
        v.onLongClick { onItemLongClicked(it, viewHolder.mItem) }
        return viewHolder
    }


    /**
     * Every call goes through the sections getter, so the index always reflects the data most
     * recently passed to setData.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return sections.getPositionForSection(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        return sections.getSectionForPosition(position)
    }

    override fun getSections(): Array<String> {
        return sections.sections
    }


    class ViewHolder(
        v: View,
        private val branding: Branding,
        private val genbandNameFormatter: GenbandNameFormatter,
        private val genbandContactModule: GenbandContactModule
    ) : RecyclerView.ViewHolder(v) {

        private val avatar: ImageView = v.findViewById(R.id.friend_tab_item_avatar)
        private val presenceIcon: ImageView = v.findViewById(R.id.friend_tab_item_presence_icon)
        private val name: TextView = v.findViewById(R.id.friend_tab_item_name)
        private val presenceNote: TextView = v.findViewById(R.id.friend_tab_item_presence_text)
        lateinit var mItem: FriendDataObject

        // Presence is only looked up for identifiers containing "SIP"
        private fun getPresenceResources(uri: String): BuddyPresence? {
            return if (uri.contains("SIP")) {
                genbandContactModule.getBasicFriend(uri)?.presence
            } else {
                null
            }
        }

        fun bind(item: FriendDataObject, adapterState: AdapterState, data: ListData) {
            mItem = item
            if (AndroidUtils.Screen.isTablet(avatar.context)) {
                // Colour 0 is fully transparent. Unselected rows need it set explicitly, because a
                // recycled holder may still carry the highlight from a previously selected friend.
                itemView.setBackgroundColor(if (adapterState.selectedFriendId == item.uniqueIdentifier) branding.selectionColor.value else 0)
            } else {
                branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            }

            // The default avatar appears while the image loads, and also when getAvatarUrl returns
            // null.
            avatar.getGlideSafe()
                    .load(item.getAvatarUrl())
                    .placeholder(R.drawable.default_avatar)
                    .fallback(R.drawable.default_avatar)
                    .into(avatar)

            val nameSequence: CharSequence = when (data) {
                is ListData.Unfiltered -> {
                    genbandNameFormatter.formatNameForDisplayAndSignifySortOrder(item, false)
                }
                is ListData.Filtered -> {
                    val formattedName = genbandNameFormatter.formatNameForDisplayAndSignifySortOrder(item, false)
                    // If colorizeMatches returns null, the name shows as empty text.
                    data.queryFilter.colorizeMatches(formattedName, data.queryTokens) ?: ""
                }
            }
            name.text = nameSequence

            when (data) {
                is ListData.Unfiltered -> {
                    updatePresenceResources(item)
                }
                is ListData.Filtered -> {
                    // Only the first query token is checked against the phone numbers. This path
                    // requires at least one token, because first() throws on an empty list.
                    val phoneMatch = item.getPhoneNumber(data.queryTokens.tokens.first())
                    if (phoneMatch != null) {
                        // For example, a subtype string "Mobile" and number "555 0100" give
                        // "Mobile: 555 0100", which is then highlighted with the query tokens.
                        val phoneNumberTypeWithHumanNumberSequence = phoneMatch.getSubTypeString(itemView.context) + ": " + phoneMatch.number
                        presenceNote.setVisible(true)
                        // The presence icon is hidden on this path, since the note shows the number.
                        presenceIcon.setVisible(false)
                        presenceNote.text = data.queryFilter.colorizeMatches(phoneNumberTypeWithHumanNumberSequence, data.queryTokens)
                    } else {
                        updatePresenceResources(item)
                    }
                }
            }
        }

        private fun updatePresenceResources(item: FriendDataObject) {
            // The uniqueIdentifier must be non-null here, or the !! throws while the row is being
            // bound.
            val presenceResources = getPresenceResources(item.uniqueIdentifier!!)
            if (presenceResources == null) {
                // Both views are hidden rather than left alone, so a recycled row never shows the
                // previous friend's presence.
                presenceIcon.setVisible(false)
                presenceNote.setVisible(false)
            } else {
                presenceIcon.setVisible(true)
                presenceIcon.setImageResource(presenceResources.status.iconResourceId)
                presenceIcon.contentDescription = presenceIcon.context.getString(presenceResources.status.stringResource)
                presenceNote.setVisible(true)
                presenceNote.text = presenceResources.getPresenceNote(presenceNote.context)
            }
        }
    }
}
