package com.lanvino.voip.ui.call.vccs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.R

/**
 * The conference's active participants. A tap on a row opens or closes its actions (private chat,
 * video floor, removal); which rows are open is kept in [AdapterState], which the presenter holds,
 * so it outlives the screen. Moderation actions (mute, video floor, removal) are offered only to a
 * moderator; private chat only where the conference allows it.
 */
class VccsActiveParticipantsAdapter(
    private val state: AdapterState,
    items: List<ParticipantListItemData>,
    private val branding: Branding,
    private val getString: (Int) -> String,
    private val isModerator: Boolean,
    private val hidePrivateChat: Boolean,
    private val listener: OnParticipantActionClickListener
) : RecyclerView.Adapter<VccsActiveParticipantsAdapter.ViewHolder>() {

    /** The handles of the participants whose actions are shown. */
    class AdapterState(val expandedParticipants: MutableSet<Int>)

    interface OnParticipantActionClickListener {
        fun onPrivateChatClick(jid: String)
        fun onMuteToggleClick(id: Int, newState: Boolean)
        fun onPresenterIconClick(participant: ParticipantListItemData?)
        fun onAssignVideoFloorClick(participant: ParticipantListItemData?)
        fun onRemoveParticipantClick(participantHandle: Int)
    }

    private var items: List<ParticipantListItemData> = items

    /** The handles of the participants this moderator has muted from the list. */
    private val mutedParticipants = mutableSetOf<Int>()

    /** Replaces the list and redraws every row. */
    fun setNewItems(newItems: List<ParticipantListItemData>) {
        items = newItems
        notifyDataSetChanged()
    }

    /** Redraws the row of the participant with this handle, if it is listed. */
    fun notifyItemChangedFor(participantHandle: Int) {
        val position = items.indexOfFirst { it.participantHandle == participantHandle }
        if (position >= 0) {
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.vccs_active_participant_item, parent, false))
        holder.itemView.setOnClickListener {
            val handle = holder.item.participantHandle
            if (!state.expandedParticipants.remove(handle)) {
                state.expandedParticipants.add(handle)
            }
            notifyItemChanged(holder.adapterPosition)
        }
        holder.mute.setOnClickListener {
            holder.mute.isSelected = !holder.mute.isSelected
            if (holder.mute.isSelected) mutedParticipants.add(holder.item.participantHandle) else mutedParticipants.remove(holder.item.participantHandle)
            holder.mute.setImageResource(if (holder.mute.isSelected) R.drawable.ic_ptt_toolbar_muted else R.drawable.ic_ptt_toolbar_mute)
            listener.onMuteToggleClick(holder.item.participantHandle, holder.mute.isSelected)
        }
        holder.presenter.setOnClickListener { listener.onPresenterIconClick(holder.item) }
        holder.chat.setOnClickListener { listener.onPrivateChatClick(holder.item.xmppJid) }
        holder.videoFloor.setOnClickListener { listener.onAssignVideoFloorClick(holder.item) }
        holder.remove.setOnClickListener { listener.onRemoveParticipantClick(holder.item.participantHandle) }
        branding.rippleOnTouchUnbounded(holder.mute, ESetting.ColorSelection)
        branding.rippleOnTouchUnbounded(holder.chat, ESetting.ColorSelection)
        holder.mute.contentDescription = getString(R.string.tMute)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.item = item
        holder.avatar.loadAvatar(item.avatar)
        holder.name.text = item.displayName
        holder.speaking.setVisible(item.voiceChanges?.isActivelySpeaking == true)
        holder.recording.setVisible(item.isRecording)
        // The presenter icon marks the one sharing or designated to share; a moderator may pass
        // the role on from any row.
        holder.presenter.setVisible(item.isSharing || item.isDesignated || isModerator)
        holder.presenter.alpha = if (item.isSharing || item.isDesignated) 1f else 0.3f
        holder.mute.setVisible(isModerator)
        holder.mute.isSelected = mutedParticipants.contains(item.participantHandle)
        holder.mute.setImageResource(if (holder.mute.isSelected) R.drawable.ic_ptt_toolbar_muted else R.drawable.ic_ptt_toolbar_mute)
        val expanded = state.expandedParticipants.contains(item.participantHandle)
        holder.actions.setVisible(expanded)
        holder.chat.setVisible(!hidePrivateChat && item.xmppJid.isNotEmpty())
        holder.videoFloor.setVisible(isModerator)
        holder.videoFloor.isSelected = item.hasVideoFloor
        holder.remove.setVisible(isModerator)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /** Set in onBindViewHolder, before any click can arrive. */
        lateinit var item: ParticipantListItemData
        val avatar: ImageView = itemView.findViewById(R.id.vccs_active_participant_item_avatar)
        val name: TextView = itemView.findViewById(R.id.vccs_active_participant_item_name)
        val speaking: View = itemView.findViewById(R.id.vccs_active_participant_item_speaking)
        val recording: View = itemView.findViewById(R.id.vccs_active_participant_item_recording)
        val presenter: ImageView = itemView.findViewById(R.id.vccs_active_participant_item_presenter)
        val mute: ImageView = itemView.findViewById(R.id.vccs_active_participant_item_mute)
        val actions: View = itemView.findViewById(R.id.vccs_active_participant_item_actions)
        val chat: View = itemView.findViewById(R.id.vccs_active_participant_item_chat)
        val videoFloor: View = itemView.findViewById(R.id.vccs_active_participant_item_video_floor)
        val remove: View = itemView.findViewById(R.id.vccs_active_participant_item_remove)
    }
}
