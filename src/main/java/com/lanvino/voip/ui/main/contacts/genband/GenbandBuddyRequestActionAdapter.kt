package com.lanvino.voip.ui.main.contacts.genband

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding

/**
 * One row per answer to a Genband friend request; a tap hands the row's item to the screen.
 */
class GenbandBuddyRequestActionAdapter(
    private val items: List<GenbandBuddyRequestActionPresenter.Item>,
    private val onItemClick: (GenbandBuddyRequestActionPresenter.Item) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<GenbandBuddyRequestActionAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.text.text = item.text
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
