/*
 * Shows quick start menu items as single-line text rows. setItems swaps in a whole new list and
 * redraws it. Each bound row gets the item's title, the branded bounded ripple and a click
 * listener that hands that row's item to onItemClick.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.Item

/**
 * The rows of the quick start menu, one title each; a tap hands the item to [onItemClick].
 */
class QuickStartAdapter(
    private val onItemClick: (Item) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<QuickStartAdapter.ViewHolder>() {

    private var items: List<Item> = emptyList()

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    fun setItems(items: List<Item>) {
        this.items = items
        // No diff is computed, so every row is redrawn; without this call the list would keep its
        // old count and rows.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The root of simple_list_item_1 is one TextView, which is what makes the cast hold.
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        branding.rippleOnTouchBounded(holder.title, ESetting.ColorSelection)
        // The listener is set again on every bind because a recycled holder shows a new item and
        // must report that one.
        holder.title.setOnClickListener { onItemClick(item) }
    }
}
