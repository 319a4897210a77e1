package com.lanvino.voip.ui.call.vccs

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar

/**
 * One participant of the conference as the participant list shows it. Items are equal when they
 * stand for the same participant (handle), so an item made afresh replaces or removes the old one.
 */
class ParticipantListItemData(
    val participantHandle: Int,
    val displayName: String,
    val avatar: Avatar,
    val participantStatus: VccsConference.ParticipantStatus,
    /** The participant's latest voice activity; null while none is known or the call is held. */
    var voiceChanges: VccsConference.OnVoiceActivityChanged?,
    /** Whether the participant shares a screen. */
    val isSharing: Boolean,
    /** Whether the participant is the designated presenter. */
    val isDesignated: Boolean,
    isRecording: Boolean
) {
    /** Whether the participant (a moderator) records the conference at the server. */
    var isRecording: Boolean = isRecording
        private set

    /** When the item was made: for a participant that has left, the time of leaving. */
    val timeLeft: Long = System.currentTimeMillis()

    val isModerator: Boolean
        get() = participantStatus.isModerator

    /** The participant's XMPP address. */
    val xmppJid: String
        get() = participantStatus.xmppUsername

    /**
     * Whether the participant holds the video floor. The controller knows the floor only for the
     * own participant of the monitored conference.
     */
    val hasVideoFloor: Boolean
        get() {
            val controller = BriaGraph.collaborationController
            return controller.hasAssignedVideoFloor() &&
                controller.monitoredConference?.details?.socketParticipantNumber == participantHandle
        }

    fun setNetworkRecoding(networkRecording: Boolean) {
        isRecording = networkRecording
    }

    override fun equals(other: Any?): Boolean =
        other is ParticipantListItemData && other.participantHandle == participantHandle

    override fun hashCode(): Int = participantHandle
}
