/*
 * Shows the developer screen's items as rows of the platform's simple one-text layout, each with
 * its icon drawn at the start of the text. Clicks and long clicks go to the two callbacks with the
 * item and its current position. The list is fixed at construction and is read by position.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding

/**
 * The developer actions, one row each with its icon and name.
 */
class DeveloperScreenAdapter(
    private val items: List<DeveloperScreenPresenter.Item>,
    private val onItemClick: (DeveloperScreenPresenter.Item, Int) -> Unit,
    private val onItemLongClick: (DeveloperScreenPresenter.Item, Int) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<DeveloperScreenAdapter.ViewHolder>() {

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        val holder = ViewHolder(view)
        /**
         * Gives the row a bounded touch ripple in the branding's selection colour.
         */
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        // the position is read at click time, since rows move and are removed
        view.setOnClickListener {
            val position = holder.adapterPosition
            // NO_POSITION comes while the row is being removed or before a layout pass; the click
            // is then ignored rather than indexing items with -1.
            if (position != RecyclerView.NO_POSITION) onItemClick(items[position], position)
        }
        view.setOnLongClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemLongClick(items[position], position)
            // Returning true consumes the long click, so no normal click follows it.
            true
        }
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.name
        // item.icon is used as a drawable resource id; the zeros leave the top, end and bottom
        // slots empty.
        holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0)
    }
}
