/*
 * Shows invited buddies in a RecyclerView, each row with an avatar, a formatted display name and a
 * message icon that passes its row's buddy to a callback. Rows start from the constructor's list,
 * and setNewData replaces that list wholesale. Each holder stores the buddy from its latest bind,
 * so the click listener, set once when the holder is created, reports whichever buddy the row
 * currently shows.
 */
package com.lanvino.voip.ui.call.vccs

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class VccsInvitedParticipantsAdapter(
    cachedItems: List<XmppBuddy>,
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    private val onMessageClicked: (XmppBuddy) -> Unit,
    private val branding: Branding,
) : RecyclerView.Adapter<VccsInvitedParticipantsAdapter.ViewHolder>() {

    private var items: List<XmppBuddy> = cachedItems

    fun setNewData(newItems: List<XmppBuddy>) {
        items = newItems
        // No diff is computed, so every visible row is rebound from the new list.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int =
        items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        inflateForRecycler(parent, R.layout.vccs_invited_participant_item)
            .let { ViewHolder(it) }
            .apply {
                // The listener reads item only when clicked, so a recycled holder sends the buddy
                // from its latest bind, not its first.
                message.onClick { onMessageClicked(item) }
                branding.rippleOnTouchUnbounded(message, ESetting.ColorSelection)
            }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Needed because the message click listener set in onCreateViewHolder reads this field.
        holder.item = item
        holder.avatar.loadAvatar(Avatar.of(item))
        holder.name.text = xmppBuddyNameFormatter.formatNameForDisplay(item)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned on every bind, before the row is shown.
         */
        lateinit var item: XmppBuddy
        val avatar: ImageView = itemView.findViewById(R.id.vccs_invited_participant_item_avatar)
        val name: TextView = itemView.findViewById(R.id.vccs_invited_participant_item_name)
        val message: ImageView = itemView.findViewById(R.id.vccs_invited_participant_item_message)
    }
}
