/*
 * Binds account chooser rows onto the platform's two-line list item, putting the account name in
 * text1 and, when asked, the registration state name in text2. setItems swaps the whole list and
 * redraws it. The initially selected row gets the decoded selection colour as its background, and
 * each row reports clicks with its own item.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Rows of the account chooser: account name, and the registration state when badge info is
 * asked for. The initially selected account is drawn with the selection colour.
 */
class AccountSelectListAdapter(
    private var items: List<AccountSelectListItem>,
    private val onItemClick: (AccountSelectListItem) -> Unit,
    private val coloring: Coloring,
    private val branding: Branding
) : RecyclerView.Adapter<AccountSelectListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val state: TextView = view.findViewById(android.R.id.text2)
    }

    fun setItems(items: List<AccountSelectListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The name comes from the AccountName setting, not from the nickname.
        holder.name.text = item.account.getStr(EAccountSetting.AccountName)
        if (item.showBadgeInfo) {
            holder.state.visibility = View.VISIBLE
            holder.state.text = item.account.state.name
        } else {
            // GONE rather than INVISIBLE, so a row without a badge collapses to one line.
            holder.state.visibility = View.GONE
        }
        if (item.selected) {
            holder.itemView.setBackgroundColor(
                Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorSelection)))
        } else {
            // Recycled holders can carry the selected colour from an earlier row, so unselected
            // rows clear their background explicitly.
            holder.itemView.background = null
        }
        branding.rippleOnTouchBounded(holder.itemView, ESetting.ColorSelection)
        // Rebound on every bind, so the listener captures the item now shown in the row.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }
}
