/*
 * Binds the premium feature rows in the platform's two-line list layout. The first line shows the
 * item's name and the second shows a purchased or not-purchased string. The presenter hands over
 * its whole item list through setData. A click or long click on a row passes the row's current
 * item to the callbacks given at construction.
 */
package com.lanvino.voip.ui.main.settings.premium

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

/**
 * Rows of the premium features list: the item, and whether it has been bought or not.
 */
class PremiumFeaturesAdapter(
    private val onItemClick: (PremiumFeaturesPresenter.Item) -> Unit,
    private val onItemLongClick: (PremiumFeaturesPresenter.Item) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<PremiumFeaturesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(android.R.id.text1)
        val state: TextView = itemView.findViewById(android.R.id.text2)
        /**
         * Set on every bind. The listeners are created only once per holder, so this lets them
         * report the item the recycled row shows at the moment of the click.
         */
        lateinit var item: PremiumFeaturesPresenter.Item
    }

    private var data: List<PremiumFeaturesPresenter.Item> = emptyList()

    fun setData(data: List<PremiumFeaturesPresenter.Item>) {
        this.data = data
        // No diff is computed between the old and new list, so every row is rebound whenever the
        // list is replaced.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(inflateForRecycler(parent, android.R.layout.simple_list_item_2))
        // The listener reads holder.item when the click happens, not when it is created.
        holder.itemView.setOnClickListener { onItemClick(holder.item) }
        // Returning true marks the long press as consumed, so no ordinary click follows it.
        holder.itemView.setOnLongClickListener { onItemLongClick(holder.item); true }
        branding.rippleOnTouchBounded(holder.itemView, ESetting.ColorSelection)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.item = item
        holder.title.text = item.premiumFeaturesItem.name
        // Each item says whether the store reports it as bought.
        holder.state.setText(if (item.purchased) R.string.tPremiumFeaturePurchased else R.string.tPremiumFeatureNotPurchased)
    }
}
