/*
 * Shows T9 search results as clickable rows with avatar, presence icon, name and number. setData
 * supplies the list, and onBindViewHolder fills each row from it. getItemViewType picks the row
 * layout from the multi-window flag, and onCreateViewHolder inflates that layout. Text color comes
 * from mContrastColor, which setViewHolderBackgroundColor can replace.
 */
package com.lanvino.common.uireusable.adapters

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.t9.T9ListItem

private const val TAG = "T9ContactAdapter"


class T9ContactAdapter(
    private val branding: Branding,
    private val onItemClicked: (item: T9ListItem) -> Unit
) : RecyclerView.Adapter<T9ContactAdapter.ViewHolder>() {

    /**
     * Replaced whole by setData; the positions given to onBindViewHolder index into it.
     */
    private var data = listOf<T9ListItem>()

    /**
     * Starts as the contrast of the configured phone number background color and colors the name
     * and note text of each bound row.
     */
    private var mContrastColor: Int = Coloring.getContrastColor(
       Coloring.decodeColor( BriaGraph.settings.getStr(ESetting.ColorPhoneNumberBackground))
    )

    private var mViewHolderBackgroundColor: Int = 0
    private var mMultiWindowMode: Boolean = false

    fun setData(items: List<T9ListItem>) {
        // The list is kept by reference, and every row is redrawn without diffing.
        this.data = items
        notifyDataSetChanged()
    }

    /**
     * Return the size of data (invoked by the layout manager)
     */
    override fun getItemCount() = data.size

    /**
     * Both row layouts must contain these view ids, since either may be inflated into this holder.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on each bind; the click listener reads it at click time, so a recycled holder
         * reports its current row.
         */
        lateinit var item: T9ListItem
        var itemAdditionalIcon: ImageView = itemView.findViewById(R.id.t9_item_relative_presence)
        var itemPhoto: ImageView = itemView.findViewById(R.id.t9_item_relative_avatar)
        var itemName: TextView = itemView.findViewById(R.id.t9_item_relative_first_name)
        var itemAdditionalNote: TextView = itemView.findViewById(R.id.t9_item_relative_last_presence_note)
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is the layout resource id returned by getItemViewType.
        val itemView = inflateForRecycler(parent, viewType)
        val vh = ViewHolder(itemView)
        itemView.onClick {
            onItemClicked(vh.item)
        }

        branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
        vh.itemAdditionalNote.setSingleLine()
        return vh
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = data[position]
        viewHolder.item = item
        viewHolder.itemPhoto.loadAvatar(item.avatar)
        if (item.presenceStatus != null)
            // Clearing the drawable in the else branch keeps a recycled row from showing the
            // previous contact's icon.
            viewHolder.itemAdditionalIcon.setImageResource(item.presenceStatus.iconResourceId)
        else
            viewHolder.itemAdditionalIcon.setImageDrawable(null)

        viewHolder.itemName.text = item.displayName
        viewHolder.itemName.setTextColor(mContrastColor)
        viewHolder.itemAdditionalNote.setTextColor(mContrastColor)

        val labelForNumber = item.labelForNumber
        // With an empty label only the number is shown; label "Mobile" with number "123" gives
        // "Mobile: 123".
        viewHolder.itemAdditionalNote.text = if (labelForNumber.isEmpty()) item.number else
            SpannableStringBuilder().apply {
                append(labelForNumber)
                append(": ")
                append(item.number)
            }
    }

    fun setViewHolderBackgroundColor(value: Int) {
        mViewHolderBackgroundColor = value
        // Rows already bound keep their old text color until they are bound again.
        mContrastColor = Coloring.getContrastColor(mViewHolderBackgroundColor)
    }

    fun setMultiWindowMode(enabled: Boolean) {
        // Only a real change triggers a full refresh, which rebinds the rows with the other
        // layout.
        if(mMultiWindowMode != enabled) {
            mMultiWindowMode = enabled
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (mMultiWindowMode) {
            R.layout.t9_item_multiwindow
        } else {
            R.layout.t9_item_relative
        }
    }
}
