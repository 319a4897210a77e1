/*
 * Shows a list of directory contacts in a RecyclerView and passes taps and long-presses back
 * through the callbacks given to the constructor. The presenter supplies a ListData; setData swaps
 * it in and redraws every row. Each ViewHolder writes one contact's name, either plain or with
 * query matches colorized, depending on which ListData variant is current. On tablets, a tap also
 * stores the contact's userID in the shared AdapterState. All rows are then rebound so that only
 * the matching row keeps the branding selection background.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

class BroadworksTabAdapter(
    private val commonNameFormatter: CommonNameFormatter,
    private val onItemClicked: (contact: BWContactDataObject) -> Unit,
    private val onItemLongClicked: (view: View, contact: BWContactDataObject) -> Unit,
    private val branding: Branding,
    private var data: ListData,
    private val adapterState: AdapterState
) : RecyclerView.Adapter<BroadworksTabAdapter.ViewHolder>() {

    /**
     * The count always follows the current ListData, so it changes only through setData.
     */
    override fun getItemCount(): Int = data.items.size

    fun setData(
        newData: ListData,
    ) {
        data = newData
        // There is no diffing: every visible row is rebound, including highlight and selection
        // state.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.apply {
            // The whole ListData goes to bind so it can choose between plain and colorized names.
            bind(data.items[position], adapterState, data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = inflateForRecycler(
            parent,
            R.layout.broadworks_tab_item,
        )
        val viewHolder = ViewHolder(view, branding, commonNameFormatter)

        // Listeners are attached once per inflated view and read viewHolder.item when the tap
        // happens, so they act on whichever contact was last bound to this recycled row.
        view.onClick {
            onItemClicked(viewHolder.item)
            if (AndroidUtils.Screen.isTablet(view.context)) {
                adapterState.selectedItemId = viewHolder.item.userID
                // A full refresh is needed because the previously selected row must also lose its
                // background, not only the tapped row gain it.
                notifyDataSetChanged()
            }
        }
        view.onLongClick {
            onItemLongClicked(it, viewHolder.item)
        }

        return viewHolder
    }

    /**
     * Unfiltered carries index sections for the indexer, while Filtered always has empty sections
     * and instead carries the filter and tokens used for highlighting.
     */
    sealed class ListData(val items: List<BWContactDataObject>, val sections: Sections) {

        class Unfiltered(items: List<BWContactDataObject>, sections: Sections) : ListData(items, sections)

        class Filtered(
            items: List<BWContactDataObject>,
            val queryFilter: QueryFilter,
            val queryTokens: QueryFilter.QueryTokens,
        ) : ListData(items, Sections(listOf()))
    }

    /**
     * A mutable holder shared by the presenter and the adapter; null means no row is selected.
     */
    class AdapterState(var selectedItemId: String?)

    class ViewHolder(
        itemView: View,
        private val branding: Branding,
        private val commonNameFormatter: CommonNameFormatter
    ) : RecyclerView.ViewHolder(itemView) {

        private val avatar: ImageView = itemView.findViewById(R.id.broadworks_tab_item_avatar)
        private val name: TextView = itemView.findViewById(R.id.broadworks_tab_item_name)

        /**
         * This is set in bind, so the click listeners depend on the holder having been bound
         * first.
         */
        lateinit var item: BWContactDataObject

        fun bind(
            item: BWContactDataObject,
            adapterState: AdapterState,
            data: ListData,
        ) {
            this.item = item

            // The background is set on every bind, because a recycled row that was once selected
            // would otherwise keep its highlight.
            if (AndroidUtils.Screen.isTablet(avatar.context)) {
                val isSelected = adapterState.selectedItemId == item.userID
                itemView.setBackgroundColor(if (isSelected) branding.selectionColor.value else Color.TRANSPARENT)
            } else {
                branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            }

            // Every contact gets the same avatar drawable.
            avatar.setImageResource(R.drawable.more_broadband)


            // The when is exhaustive over the sealed ListData, so adding a variant forces a branch
            // here.
            name.text = when (data) {
                is ListData.Filtered -> {
                    val formattedName = commonNameFormatter.formatNameForDisplayAndSignifySortOrder(item.firstName, item.lastName)
                    data.queryFilter.colorizeMatches(formattedName, data.queryTokens)
                }
                is ListData.Unfiltered -> {
                    commonNameFormatter.formatNameForDisplayAndSignifySortOrder(item.firstName, item.lastName)
                }
            }

        }
    }
}
