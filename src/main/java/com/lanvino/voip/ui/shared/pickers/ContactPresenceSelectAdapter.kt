/*
 * Binds a fixed list of presenter items to plain one-line rows: each row shows the item's
 * extension and, when tapped, passes that item to the click callback given at construction. Rows
 * get a bounded touch ripple in the selection colour taken from the branding.
 */
package com.lanvino.voip.ui.shared.pickers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding

/**
 * One row per extension; a tap hands the row's item to the screen.
 */
class ContactPresenceSelectAdapter(
    private val items: List<ContactPresenceSelectPresenter.Item>,
    private val onItemClick: (ContactPresenceSelectPresenter.Item) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<ContactPresenceSelectAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        // Applied when the view is created, so each view gets the ripple once however often it is
        // rebound.
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.text.text = item.extension
        // The listener is replaced on every bind, so a recycled row reports the item it currently
        // shows and not the one it showed before.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
