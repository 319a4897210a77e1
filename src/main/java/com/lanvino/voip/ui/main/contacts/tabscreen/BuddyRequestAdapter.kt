/*
 * Lists pending buddy requests. setItems replaces the whole list and redraws every row. Each row
 * uses the platform two-line list layout with the branded touch ripple. The click listener is set
 * at bind time, so it captures the request shown in that row.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding

/**
 * The pending buddy (or friend) requests, one row each with the requester's name and address; a
 * tap opens the answers for that request.
 */
class BuddyRequestAdapter(
    private var items: List<BuddyRequest>,
    private val onItemClick: (BuddyRequest) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<BuddyRequestAdapter.ViewHolder>() {

    /**
     * Replaces the whole list; there is no diffing, so every row is rebound.
     */
    fun setItems(items: List<BuddyRequest>) {
        this.items = items
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val uri: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        // Each new row gets the branded bounded ripple, once, when it is created.
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // A null or empty display name falls back to the URI, which then shows on both lines.
        holder.name.text = if (item.displayName.isNullOrEmpty()) item.uri else item.displayName
        holder.uri.text = item.uri
        // Binding again replaces the listener, so a recycled row passes the request it shows now.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
