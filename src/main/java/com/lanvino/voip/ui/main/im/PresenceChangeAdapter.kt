/*
 * Builds each status row in code as a horizontal line: the status icon, the name taking the spare
 * width, and a check mark. Rows are bound from the adapter's current statuses list. Both the list
 * and the active status can be replaced after construction. Each replacement redraws every row, so
 * the check mark follows the new active status. A click looks the status up by the holder's
 * position at click time, so a recycled row reports the status it shows now.
 */
package com.lanvino.voip.ui.main.im

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.R

/**
 * The presence statuses the user can choose from; the active one carries a check mark in the
 * brand tint. A click reports the status of the row.
 */
class PresenceChangeAdapter(
        private var statuses: List<EPresenceStatus>,
        private val onItemClicked: (EPresenceStatus) -> Unit,
        private val branding: Branding
) : RecyclerView.Adapter<PresenceChangeAdapter.ViewHolder>() {

    /**
     * Starts as Unknown, so no row is checked until the caller sets a status; any assignment, even
     * of the same value, redraws all rows.
     */
    var activeStatus: EPresenceStatus = EPresenceStatus.Unknown
        set(value) {
            field = value
            // A full redraw is used because both the old and the new active rows change, and the
            // adapter keeps no record of where they are.
            notifyDataSetChanged()
        }

    fun setData(statuses: List<EPresenceStatus>) {
        this.statuses = statuses
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val icon = ImageView(context)
        row.addView(icon, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val name = TextView(context)
        // Width 0 with weight 1 lets the name fill the space between the icon and the check mark.
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val check = ImageView(context)
        check.setImageResource(R.drawable.ic_checkmark)
        row.addView(check, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val holder = ViewHolder(row, icon, name, check)
        row.setOnClickListener {
            val position = holder.adapterPosition
            // NO_POSITION means the row is being removed or the list changed before layout ran
            // again; indexing then would fail or pick the wrong status.
            if (position != RecyclerView.NO_POSITION) {
                onItemClicked(statuses[position])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val status = statuses[position]
        holder.icon.setImageResource(status.iconResourceId)
        holder.name.text = status.getString(holder.itemView.context)
        // The brand tint is read again at each bind, so a check mark reused from a recycled row
        // gets the current colour.
        holder.check.setColorFilter(branding.colorBrandTint.value)
        // INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned whether
        // or not a row is active.
        holder.check.visibility = if (status == activeStatus) ImageView.VISIBLE else ImageView.INVISIBLE
    }

    override fun getItemCount(): Int = statuses.size

    class ViewHolder(row: LinearLayout, val icon: ImageView, val name: TextView, val check: ImageView) : RecyclerView.ViewHolder(row)
}
