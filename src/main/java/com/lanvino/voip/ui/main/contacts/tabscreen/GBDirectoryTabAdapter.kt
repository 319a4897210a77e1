/*
 * Shows a RecyclerView list of directory contacts, each with an avatar and a formatted name. When
 * the data is Filtered, the parts of the name that match the search tokens are coloured. setData
 * swaps in a new list and rebinds every row. On tablets a click records the item's id in the
 * shared AdapterState and rebinds, so only the matching row gets the selection colour. On phones
 * rows get a touch ripple instead.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

class GBDirectoryTabAdapter(
    private val commonNameFormatter: CommonNameFormatter,
    private val onItemClicked: (item: FriendDataObject) -> Unit,
    private val onItemLongClicked: (itemView: View, item: FriendDataObject) -> Unit,
    private val branding: Branding,
    private var data: ListData,
    private val adapterState: AdapterState
) : RecyclerView.Adapter<GBDirectoryTabAdapter.ViewHolder>() {
    override fun getItemCount(): Int = data.items.size

    /**
     * A null selectedItemId means no row is selected.
     */
    class AdapterState(var selectedItemId: String? = null)

    sealed class ListData(
        val items: List<FriendDataObject>,
        val sections: Sections) {
        class Unfiltered(items: List<FriendDataObject>, sections: Sections) : ListData(items, sections)
        /**
         * A Filtered list always has empty sections and carries the filter and tokens used to
         * colour the matches.
         */
        class Filtered(items: List<FriendDataObject>, val queryFilter: QueryFilter, val queryTokens: QueryFilter.QueryTokens) : ListData(items, Sections(emptyList()))
    }

    fun setData(newData: ListData) {
        data = newData
        // This rebinds all visible rows, so the previously selected or highlighted rows are
        // redrawn too.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The whole ListData is passed so bind can choose between a plain and a highlighted name.
        holder.bind(data.items[position], adapterState, data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The listeners are set once for each view and read viewHolder.mItem at click time, so
        // they follow whichever item was bound last.
        return inflateForRecycler(parent, R.layout.gbdirectory_tab_item).let { view ->
            ViewHolder(view, branding, commonNameFormatter).also { viewHolder ->
                view.onClick {
                    onItemClicked(viewHolder.mItem)
                    if (AndroidUtils.Screen.isTablet(view.context)) {
                        // Rebinding every row clears the colour from the previously selected row.
                        adapterState.selectedItemId = viewHolder.mItem.getUniqueIdentifier()
                        notifyDataSetChanged()
                    }
                }
                view.onLongClick { onItemLongClicked(it, viewHolder.mItem) }
            }
        }
    }

    class ViewHolder(itemView: View, private val branding: Branding, private val commonNameFormatter: CommonNameFormatter) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.gbdirectory_tab_item_avatar)
        private val name: TextView = itemView.findViewById(R.id.gbdirectory_tab_item_name)
        /**
         * Set by bind, which runs before the row is shown.
         */
        lateinit var mItem: FriendDataObject

        fun bind(item: FriendDataObject, adapterState: AdapterState, data: ListData) {
            mItem = item

            if (AndroidUtils.Screen.isTablet(avatar.context)) {
                val isSelected = adapterState.selectedItemId == item.getUniqueIdentifier()
                // Unselected rows are set to transparent on purpose, because recycled views may
                // still carry the selection colour.
                itemView.setBackgroundColor(if (isSelected) branding.selectionColor.value else Color.TRANSPARENT)
            } else {
                branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            }

            // The placeholder shows while the image loads, and the fallback shows when avatarUrl
            // is null.
            getGlideSafe(avatar)
                .load(item.avatarUrl)
                .placeholder(R.drawable.default_avatar)
                .fallback(R.drawable.default_avatar)
                .into(avatar)

            // Both rows format the name the same way, and Filtered rows also colour the parts that
            // match the tokens.
            name.text = when (data) {
                is ListData.Unfiltered -> commonNameFormatter.formatNameForDisplayAndSignifySortOrder(item.firstName, item.lastName)
                is ListData.Filtered -> {
                    val nameToDisplay = commonNameFormatter.formatNameForDisplayAndSignifySortOrder(item.firstName, item.lastName)
                    data.queryFilter.colorizeMatches(nameToDisplay, data.queryTokens)
                }
            }
        }
    }
}
