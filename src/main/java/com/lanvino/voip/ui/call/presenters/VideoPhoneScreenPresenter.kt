/*
 * Adds one ViewProperties per toolbar id to those the screen passes in. On each update it decides
 * every toolbar entry's visibility from the call, hold, video, recording and moderator state. The
 * toolbar's title is set from the monitored conference. Ids outside the toolbar set are left to
 * the base presenter.
 */
package com.lanvino.voip.ui.call.presenters

import android.view.View
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ViewProperties

/**
 * The presenter of the phone's video call screen. Its collaboration toolbar shows during a
 * conference call; the moderation entries (chime, lock, video, network recording, video floor,
 * the join link) only to the conference's moderator, each entry of a pair by the current state.
 */
open class VideoPhoneScreenPresenter : AbstractCallPresenter() {

    override fun initializeViewProperties(viewProperties: List<ViewProperties>) {
        super.initializeViewProperties(viewProperties + TOOLBAR_PROPERTY_IDS.map { ViewProperties(it) })
    }

    override fun updateViewProperties(viewId: Int) {
        val collab = BriaGraph.collaborationController
        // This id is not in TOOLBAR_PROPERTY_IDS, so after its title is set it still goes to the
        // base presenter; the title is empty when there is no monitored conference or no title.
        if (viewId == R.id.video_screen_toolbar) {
            // the conference toolbar's title: the conference's
            getViewProperties(viewId).setText(collab.monitoredConference?.details?.title ?: "")
        }
        // Toolbar ids end here; the base presenter never updates them.
        if (viewId !in TOOLBAR_PROPERTY_IDS) return super.updateViewProperties(viewId)
        // Being moderator requires a conference call, so every moderator-only entry is gone
        // outside one.
        val moderator = isCollabCall() && isCurrentUserModerator()
        // No active call counts as not held, so hold shows and unhold is gone.
        val held = activeCall?.isLocalHold == true
        // Each pair shows one entry at most, chosen by the current state; for example, a moderator
        // with the chime on sees chime_disable and not chime_enable.
        val visible = when (viewId) {
            R.id.video_screen_vccs_toolbar_container, R.id.collab_toolbar_participants -> isCollabCall()
            R.id.collab_toolbar_chat -> isCollabChatAvailable()
            R.id.collab_toolbar_hold -> isCollabCall() && !held
            R.id.collab_toolbar_unhold -> isCollabCall() && held
            R.id.collab_toolbar_add_video -> isCollabCall() && canStartVideo()
            R.id.collab_toolbar_remove_video -> isCollabCall() && canStopVideo()
            R.id.collab_toolbar_recording_on -> isCollabCall() && isRecordingPossible() && canStartRecording()
            R.id.collab_toolbar_recording_off -> isCollabCall() && isRecordingPossible() && canStopRecording()
            R.id.collab_toolbar_chime_enable -> moderator && !getChimeStatus()
            R.id.collab_toolbar_chime_disable -> moderator && getChimeStatus()
            R.id.collab_toolbar_lock_conference -> moderator && !isConferenceLocked()
            R.id.collab_toolbar_unlock_conference -> moderator && isConferenceLocked()
            R.id.collab_toolbar_video_settings -> moderator
            R.id.collab_toolbar_network_recording_on -> moderator && isNetworkRecordingPossible() && !isNetworkRecording()
            R.id.collab_toolbar_network_recording_off -> moderator && isNetworkRecordingPossible() && isNetworkRecording()
            // Shown only when the monitored conference exists and reports isHost.
            R.id.collab_toolbar_copy_vccs_link -> moderator && collab.monitoredConference?.isHost == true
            // The else branch is reached only by collab_toolbar_remove_video_floor, since every
            // other id in the set has its own branch; assign shows while no floor is assigned, and
            // remove shows while one is.
            R.id.collab_toolbar_assign_video_floor_to_me -> moderator && !hasAssignedVideoFloor()
            else -> moderator && hasAssignedVideoFloor()
        }
        // GONE rather than INVISIBLE, so hidden entries take no room in the toolbar.
        getViewProperties(viewId).setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    companion object {
        /** The ids of the collaboration toolbar entries, whose properties make up the toolbar menu. */
        @JvmField
        val TOOLBAR_PROPERTY_IDS: Set<Int> = setOf(
            R.id.video_screen_vccs_toolbar_container,
            R.id.collab_toolbar_chat,
            R.id.collab_toolbar_participants,
            R.id.collab_toolbar_chime_disable,
            R.id.collab_toolbar_chime_enable,
            R.id.collab_toolbar_lock_conference,
            R.id.collab_toolbar_unlock_conference,
            R.id.collab_toolbar_video_settings,
            R.id.collab_toolbar_hold,
            R.id.collab_toolbar_unhold,
            R.id.collab_toolbar_add_video,
            R.id.collab_toolbar_remove_video,
            R.id.collab_toolbar_recording_on,
            R.id.collab_toolbar_recording_off,
            R.id.collab_toolbar_network_recording_on,
            R.id.collab_toolbar_network_recording_off,
            R.id.collab_toolbar_copy_vccs_link,
            R.id.collab_toolbar_assign_video_floor_to_me,
            R.id.collab_toolbar_remove_video_floor
        )
    }
}
