/*
 * Shows the presenter's action items as single-line text rows and passes a tapped row's item back
 * through onItemClick. The adapter's only state is the current list: setItems replaces the whole
 * list and redraws every row.
 */
package com.lanvino.voip.ui.main.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * One row per action on a phone number; a tap hands the row's item to the screen.
 */
class PhoneNumberActionsAdapter(
    private val onItemClick: (PhoneNumberActionsPresenter.Item) -> Unit,
    private val branding: Branding,
    private val coloring: Coloring
) : RecyclerView.Adapter<PhoneNumberActionsAdapter.ViewHolder>() {

    private var items: List<PhoneNumberActionsPresenter.Item> = emptyList()

    /**
     * The list is replaced as a whole, and notifyDataSetChanged makes the list rebind every
     * visible row because no per-item difference is computed.
     */
    fun setItems(items: List<PhoneNumberActionsPresenter.Item>) {
        this.items = items
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        // The ripple is applied once to each newly created row view, not on each bind, so recycled
        // rows keep it.
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.text.text = item.text
        // The listener is set again on each bind, so a recycled row passes on the item it now
        // shows, not the one it was created for.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
