/*
 * Shows friends as rows in a picker list, each with an avatar, a display name and, when known, a
 * presence icon and note. The list and search query start from cached values and are swapped
 * together by setData, which redraws every row. When the query is non-empty, the parts of each
 * name that match its tokens are colored by the QueryFilter. Each row's click listener is attached
 * once, when the row is created, and reports the friend last bound to that row through
 * onItemClicked.
 */
package com.lanvino.voip.ui.shared.pickers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.voip.R

class FriendPickerAdapter(
        cachedData: List<FriendDataObject>,
        cachedQuery: String,
        private val branding: Branding,
        private val genbandNameFormatterHolder: GenbandNameFormatterHolder,
        private val queryFilter: QueryFilter,
        private val onItemClicked: (FriendDataObject) -> Unit
) : RecyclerView.Adapter<FriendPickerAdapter.ViewHolder>() {

    /**
     * Starting from the cached list and query lets the first layout show rows before setData is
     * ever called.
     */
    private var items = cachedData
    private var searchQuery = cachedQuery

    override fun getItemCount(): Int = items.size

    /**
     * The list and query are replaced together so the highlighting always matches the rows shown;
     * notifyDataSetChanged rebinds every visible row without diffing.
     */
    fun setData(newData: List<FriendDataObject>, newQuery: String) {
        items = newData
        searchQuery = newQuery
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.friend_picker_item)
        val viewHolder = ViewHolder(view)
        // The listener reads mItem when the click happens instead of capturing an item, because
        // the same holder is reused for other positions as the list scrolls.
        view.onClick {
            onItemClicked(viewHolder.mItem)
        }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]
        // Stored so the click listener made in onCreateViewHolder reports the friend this recycled
        // row currently shows.
        viewHolder.mItem = item

        // Loading into the same ImageView replaces any earlier Glide request for it, so a recycled
        // row does not end up with the previous friend's avatar.
        GlideApp.with(viewHolder.avatar.context)
                .load(item.avatarUrl)
                .placeholder(R.drawable.default_avatar)
                .into(viewHolder.avatar)

        val name = genbandNameFormatterHolder.current.formatNameForDisplayAndSignifySortOrder(item, false)
        // An empty query skips tokenizing and coloring and shows the plain formatted name.
        if (searchQuery.isEmpty()) {
            viewHolder.name.text = name
        } else {
            // Highlight the parts of the name that match the search query
            val queryTokens = QueryFilter.getQueryTokens(searchQuery)
            viewHolder.name.text = queryFilter.colorizeMatches(name, queryTokens)
        }
        // Both branches set visibility explicitly because recycled rows keep the previous row's
        // state, and a row without presence could otherwise show an old icon and note.
        if (item.isSubscribeToListenPresenceChanges && item.presence != null) {
            viewHolder.presenceIcon.setVisible(true)
            viewHolder.presenceIcon.setImageResource(item.presence!!.status.iconResourceId)
            viewHolder.presenceIcon.contentDescription = viewHolder.presenceIcon.context.getString(item.presence!!.status.stringResource)
            viewHolder.presenceNote.setVisible(true)
            viewHolder.presenceNote.text = item.presence!!.getPresenceNote(viewHolder.presenceNote.context)
        } else {
            viewHolder.presenceIcon.setVisible(false)
            viewHolder.presenceNote.setVisible(false)
        }
    }

    /**
     * The four child views are looked up once per holder, so binding does no repeated searches of
     * the view hierarchy.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView = itemView.findViewById(R.id.friend_picker_item_avatar)
        var presenceIcon: ImageView = itemView.findViewById(R.id.friend_picker_item_presence_icon)
        var name: TextView = itemView.findViewById(R.id.friend_picker_item_name)
        var presenceNote: TextView = itemView.findViewById(R.id.friend_picker_item_presence_text)
        lateinit var mItem: FriendDataObject
    }

}
