/*
 * Binds a fixed list to RecyclerView rows built from the platform's one-line list item: textOf
 * gives each row's label, and a tap passes that row's item to onItemClick.
 * BuddyRequestActionAdapter only fixes textOf to the item's text.
 */
package com.lanvino.voip.ui.main.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding

/**
 * One row per answer to a request (an XMPP buddy's or a Genband friend's); a tap hands the row's
 * item to the screen.
 */
open class RequestActionAdapter<Item>(
    private val items: List<Item>,
    private val textOf: (Item) -> String,
    private val onItemClick: (Item) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<RequestActionAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        // Each created row gets the branded bounded ripple, colored by the ColorSelection setting.
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.text.text = textOf(item)
        // The listener is set again on every bind, so a recycled row reports the item it now
        // shows.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    /**
     * The count comes from the list given at construction, and the adapter never replaces that
     * list.
     */
    override fun getItemCount() = items.size
}

/** The answers to an XMPP buddy request. */
class BuddyRequestActionAdapter(
    items: List<BuddyRequestActionPresenter.Item>,
    onItemClick: (BuddyRequestActionPresenter.Item) -> Unit,
    branding: Branding
) : RequestActionAdapter<BuddyRequestActionPresenter.Item>(items, { it.text }, onItemClick, branding)
