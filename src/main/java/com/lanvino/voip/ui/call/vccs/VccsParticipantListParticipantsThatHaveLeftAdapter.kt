/*
 * Shows each participant who has left as a row with avatar, display name and leaving time,
 * formatted in the device's time style. The list is given at construction and can be replaced
 * whole through setItems. Each bind reads whichever list the adapter holds at that moment, by
 * position.
 */
package com.lanvino.voip.ui.call.vccs

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.ui.loadAvatar
import com.lanvino.voip.R
import java.util.Date

/**
 * The participants that have left the conference, each with the time of leaving.
 */
class VccsParticipantListParticipantsThatHaveLeftAdapter(
    items: List<ParticipantListItemData>
) : RecyclerView.Adapter<VccsParticipantListParticipantsThatHaveLeftAdapter.ViewHolder>() {

    /**
     * Held as a var so setItems can swap the list; getItemCount and binding always read the list
     * held here.
     */
    private var items: List<ParticipantListItemData> = items

    /** Replaces the list and redraws every row. */
    fun setItems(newItems: List<ParticipantListItemData>) {
        items = newItems
        // The whole list is replaced with no diff, so every row is redrawn; without this call
        // RecyclerView keeps old rows and may bind positions past the new list's end.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.vccs_left_participant_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.avatar.loadAvatar(item.avatar)
        holder.name.text = item.displayName
        // timeLeft is taken as epoch milliseconds, and getTimeFormat follows the user's locale and
        // 12/24-hour setting.
        holder.time.text = DateFormat.getTimeFormat(holder.itemView.context).format(Date(item.timeLeft))
    }

    /**
     * The three views are looked up once per inflated row, so binding does not search the layout
     * again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.vccs_left_participant_item_avatar)
        val name: TextView = itemView.findViewById(R.id.vccs_left_participant_item_name)
        val time: TextView = itemView.findViewById(R.id.vccs_left_participant_item_time)
    }
}
