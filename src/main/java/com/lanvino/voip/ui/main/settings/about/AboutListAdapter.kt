/*
 * Shows a list of AboutText entries, styling the first row as a large bold heading and every other
 * row as normal-size text. setData replaces the whole list and redraws all rows. Each holder
 * remembers the item it currently shows, so the one click listener set at creation always reports
 * the item bound at click time.
 */
package com.lanvino.voip.ui.main.settings.about

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class AboutListAdapter(
    private val onItemClick: (AboutText) -> Unit,
    private val textColor: Int
) : RecyclerView.Adapter<AboutListAdapter.ViewHolder>() {

    /**
     * item is assigned on every bind, so it follows the holder as it is recycled between
     * positions.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.about_item_id)
        lateinit var item: AboutText
    }

    private var data: List<AboutText> = emptyList()

    fun setData(data: List<AboutText>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val vh = ViewHolder(inflateForRecycler(parent, R.layout.about_text_item))
        // The listener reads vh.item when the click happens rather than capturing an item, so a
        // recycled holder reports its current row.
        vh.itemView.setOnClickListener {
            onItemClick.invoke(vh.item)
        }

        // The colour is the same for every row, so it is set once per holder instead of on each
        // bind.
        vh.textView.setTextColor(textColor)
        return vh
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val text = data[position]
        viewHolder.item = text

        // Both branches set typeface and size, because a recycled holder may carry the previous
        // row's heading or body style.
        if (position == 0) {
            viewHolder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            viewHolder.textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                viewHolder.textView.context.resources.getDimension(R.dimen.text_size_crazy)
            )
        } else {
            viewHolder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
            viewHolder.textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                viewHolder.textView.context.resources.getDimension(R.dimen.text_size_ultra)
            )
        }
        // Only rows with spanned text are enabled; plain-text rows are shown disabled.
        if (text.spanned == null) {
            viewHolder.textView.text = text.text
            viewHolder.textView.isEnabled = false
        } else {
            viewHolder.textView.isEnabled = true
            viewHolder.textView.text = text.spanned
        }
        // Each row chooses start or centre alignment from alignStart.
        if (text.alignStart) {
            viewHolder.textView.gravity = Gravity.START
        } else {
            viewHolder.textView.gravity = Gravity.CENTER
        }
        val config = ClientConfig.get()
        if (config.isDebugMode) {
            viewHolder.textView.setShadowLayer(1f, 5f, 5f, Color.WHITE)
        }
    }
}
