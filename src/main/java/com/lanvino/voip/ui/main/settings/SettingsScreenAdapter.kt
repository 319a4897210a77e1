/*
 * Binds a list of settings entries to single-line text rows in a RecyclerView. The selected entry
 * is kept in the passed AdapterState. A click on a built-in entry stores it there and rebinds
 * every row, and only then passes the item to the click callback. setNewData swaps the whole list
 * and redraws all rows.
 */
package com.lanvino.voip.ui.main.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.AdapterState
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.InnerItem
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.Item

/**
 * The rows of the settings list, one title each. On tablets the selected entry is highlighted.
 */
class SettingsScreenAdapter(
    private var items: List<Item>,
    private val isTablet: Boolean,
    private val adapterState: AdapterState,
    private val branding: Branding,
    private val onItemClick: (Item) -> Unit
) : RecyclerView.Adapter<SettingsScreenAdapter.ViewHolder>() {

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    /**
     * Replaces the list wholesale; with no diff computed, notifyDataSetChanged rebinds every row.
     */
    fun setNewData(items: List<Item>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        val inner = item.innerItem
        // A row is highlighted only on a tablet and only for a built-in entry equal to the stored
        // selection, so custom web tab rows never highlight; on a phone with Help selected, the
        // Help row still binds plain.
        val selected = isTablet && inner is InnerItem.SettingsListItem && inner.value == adapterState.selected
        if (selected) {
            holder.title.setBackgroundColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorSelection)))
        } else {
            // Rows are recycled, so a row that was highlighted before must drop its background
            // before it gets the ripple.
            holder.title.background = null
            branding.rippleOnTouchBounded(holder.title, ESetting.ColorSelection)
        }
        holder.title.setOnClickListener {
            if (inner is InnerItem.SettingsListItem) {
                adapterState.selected = inner.value
                // Every row is rebound so the old selection loses its highlight and the new one
                // gains it; a click on a custom tab leaves the selection unchanged.
                notifyDataSetChanged()
            }
            onItemClick(item)
        }
    }
}
