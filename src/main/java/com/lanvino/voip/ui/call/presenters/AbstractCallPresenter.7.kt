package com.lanvino.voip.ui.call.presenters

import android.content.pm.PackageManager
import androidx.core.util.Pair
import com.lanvino.common.controller.collaboration.utils.MuteRoulette
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

abstract class AbstractCallPresenter : AbstractPresenter() {

    private var mVccsMuteInfo: MuteRoulette.MuteInfo? = null
    private var mVccsParticipantsCountDelta: Pair<Int, Int>? = null
    private var mMuteRoulette: MuteRoulette? = null

    enum class Events : IPresenterEventTypeEnum {
        VIEW_PROPERTIES_UPDATED,
        DEVICE_ORIENTATION_CHANGED,
        NOTIFICATION,
        CALL_RECORD_PERMISSION_MISSING,
        REQUEST_DTMF,
        OVERLAPPING_OUTGOING_CALL,
        CALL_ENDED,
        CALL_ACCEPTED,
        ON_TIMER,
        CONTACT_PHOTO_LOADED,
        COLLAB_CHAT_LOADED,
        NO_CALLS,
        REMOTE_HELD,
        UI_NOTIFICATION_REQUIRED,
        JOIN_LINK_READY,
        SHOW_TOAST,
        SHOW_MAX_CALLS_REACHED_DIALOG;
    }

    /**
     * Each id is recomputed with updateViewProperties first, and only then is
     * fireOnViewPropertiesUpdated called with the same ids. Every update helper below follows this
     * order, so listeners read values that are already current.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults can arrive when the permission request is interrupted. Returning
        // here keeps the grantResults[0] read in the 113 branch from going out of bounds, and
        // keeps recording from being turned on when no result was given.
        if (grantResults.size == 0) return

        var permissionTurnedOn = true
        // Request codes 108 and 109 both lead to turning on call recording, and recording starts
        // only if every entry in grantResults is PERMISSION_GRANTED. One denial fires
        // CALL_RECORD_PERMISSION_MISSING instead.
        if (requestCode == 108 || requestCode == 109) {
            for (permCheckResult in grantResults) {
                if (permCheckResult != PackageManager.PERMISSION_GRANTED) {
                    permissionTurnedOn = false
                    break
                }
            }
            if (permissionTurnedOn) {
                phoneCtrl.turnOnCallRecording()
                // The conference recording flag is set only when collaboration is available, so a
                // plain call just gets local recording through phoneCtrl.
                if (collaborationController.isCollabAvailable) {
                    collaborationController.recordingCall = true
                }
                updateRecordingViewProperties()
            } else {
                firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING)
            }
        } else if(requestCode == 113) {
            phoneCtrl.microphonePermissionResult(requestCode, permissions, grantResults)
            // Only the first result decides the mic state. A grant unmutes the microphone and
            // anything else leaves it muted, so a denied microphone permission never leaves the
            // call looking unmuted.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callsApi.setMicMuteState(false)
            } else {
                callsApi.setMicMuteState(true)
            }
            updateMuteViewProperties()
            // Passes true so the conference mute buttons are redrawn at once after the mic state
            // was forced above. This only does anything when collaboration is available and a
            // monitored conference with details exists.
            notifyVccsMuteStateChanged(true)
        }
    }

    val isPinRequired: Boolean
        get() = collaborationController.monitoredConference?.pinRequired ?: false

    fun isActiveCall(): Boolean {
        return activeCall != null
    }

    fun shouldEnableVideoToggle(enabled: Boolean): Boolean {
        val monitoredConference = collaborationController.monitoredConference
        val conferenceDetails = monitoredConference?.details

        // Non-hosts can't toggle media in a hosted conference that isn't live yet,
        // unless moderator overrun minutes are set and the toggle is being enabled.
        val stopSendingMedia = (conferenceDetails != null && !monitoredConference!!.isHost && conferenceDetails.hosted
            && !collaborationController.isConferenceLive && (conferenceDetails.noModeratorOverrunMinutes <= 0 || !enabled))

        // Non-collaboration calls always allow the toggle. For example, a non-host in a hosted
        // conference that is not live, with noModeratorOverrunMinutes = 0, gets false. With
        // overrun minutes at 5, that same user gets true when enabling and false when disabling.
        return !isCollabCall || !stopSendingMedia
    }

    fun isMediaPreviewVisible(previewType: MediaPreview): Boolean {
        return when (previewType) {
            MediaPreview.VIDEO_LOCAL -> settings.getBool(ESetting.VideoLocalPreviewVisible)
            MediaPreview.VIDEO_REMOTE -> settings.getBool(ESetting.VideoRemotePreviewVisible)
            MediaPreview.SCREENSHARE -> settings.getBool(ESetting.ScreenSharePreviewVisible)
        }
    }

    fun toggleMediaPreviewVisibility(previewType: MediaPreview) {
        val setting = previewType.setting
        val isVisible = settings.getBool(setting)
        // This flips the persisted visibility setting for the preview type. It does not set an
        // absolute value, so calling it twice restores the original state.
        settings[setting] = !isVisible // toggle the setting
        // The media-switch and screenshare-zoom controls are refreshed along with the preview's
        // own views, because their state depends on which previews are visible.
        updateViewProperties(previewType.toggleButtonId)
        updateViewProperties(previewType.mediaPreviewId)
        updateViewProperties(previewType.previewContainerId)
        updateViewProperties(R.id.video_screen_vccs_media_switch)
        updateViewProperties(R.id.video_screen_vccs_media_switch_image)
        updateViewProperties(R.id.video_screen_screenshare_zoom_switch)
        updateViewProperties(R.id.video_screen_screenshare_zoom_switch_image)
        fireOnViewPropertiesUpdated(previewType.toggleButtonId,
                previewType.mediaPreviewId,
                previewType.previewContainerId,
                R.id.video_screen_vccs_media_switch,
                R.id.video_screen_vccs_media_switch_image,
                R.id.video_screen_screenshare_zoom_switch,
                R.id.video_screen_screenshare_zoom_switch_image)
    }

    private fun updateMuteViewProperties() {
        updateViewProperties(R.id.button_mute)
        updateViewProperties(R.id.button_video_mute)
        fireOnViewPropertiesUpdated(R.id.button_mute, R.id.button_video_mute)
    }

    private fun updateVccsMuteViewProperties() {
        updateViewProperties(R.id.button_mute_vccs_container)
        updateViewProperties(R.id.button_mute_vccs_icon)
        updateViewProperties(R.id.button_mute_vccs_overlay)
        updateViewProperties(R.id.button_video_mute_vccs_container)
        updateViewProperties(R.id.button_video_mute_vccs_icon)
        updateViewProperties(R.id.button_video_mute_vccs_overlay)
        updateViewProperties(R.id.overlay_button_mute_vccs)
        fireOnViewPropertiesUpdated(R.id.button_mute_vccs_container,
                R.id.button_mute_vccs_icon,
                R.id.button_mute_vccs_overlay,
                R.id.button_video_mute_vccs_container,
                R.id.button_video_mute_vccs_icon,
                R.id.button_video_mute_vccs_overlay,
                R.id.overlay_button_mute_vccs)
    }

    private fun updateScreenshareViewProperties() {
        updateViewProperties(R.id.video_screen_screenshare_container)
        updateViewProperties(R.id.video_screen_screenshare)
        updateViewProperties(R.id.pip_call_screen_share_container)
        updateViewProperties(R.id.pip_screen_screenshare)

        updateViewProperties(R.id.call_screen_screenshare_toggle)

        updateViewProperties(R.id.video_screen_vccs_media_switch)
        updateViewProperties(R.id.video_screen_vccs_media_switch_image)

        // The ids passed here are the same set refreshed above, only in a different order.
        fireOnViewPropertiesUpdated(R.id.video_screen_screenshare_container,
                R.id.video_screen_screenshare,
                R.id.call_screen_screenshare_toggle,
                R.id.video_screen_vccs_media_switch,
                R.id.video_screen_vccs_media_switch_image,
                R.id.pip_call_screen_share_container,
                R.id.pip_screen_screenshare)
    }

    private fun updateVideoViewProperties() {
        updateViewProperties(MediaPreview.VIDEO_LOCAL.toggleButtonId)
        updateViewProperties(MediaPreview.VIDEO_LOCAL.previewContainerId)
        updateViewProperties(MediaPreview.VIDEO_LOCAL.mediaPreviewId)

        updateViewProperties(MediaPreview.VIDEO_REMOTE.toggleButtonId)
        updateViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId)
        updateViewProperties(MediaPreview.VIDEO_REMOTE.mediaPreviewId)
        fireOnViewPropertiesUpdated(MediaPreview.VIDEO_LOCAL.toggleButtonId,
                MediaPreview.VIDEO_LOCAL.previewContainerId,
                MediaPreview.VIDEO_LOCAL.mediaPreviewId,
                MediaPreview.VIDEO_REMOTE.toggleButtonId,
                MediaPreview.VIDEO_REMOTE.previewContainerId,
                MediaPreview.VIDEO_REMOTE.mediaPreviewId)
    }

    private fun updateVccsVisibilityToggles() {
        updateViewProperties(R.id.call_activity_minibar_toggles_container)
        updateViewProperties(R.id.call_screen_local_video_toggle)
        updateViewProperties(R.id.call_screen_remote_video_toggle)
        updateViewProperties(R.id.call_screen_screenshare_toggle)
        fireOnViewPropertiesUpdated(R.id.call_activity_minibar_toggles_container,
                R.id.call_screen_local_video_toggle,
                R.id.call_screen_remote_video_toggle,
                R.id.call_screen_screenshare_toggle)
    }

    private fun notifyVccsMuteStateChanged(bForceUpdateViews: Boolean) {
        val mc = collaborationController.monitoredConference
        if (collaborationController.isCollabAvailable && mc != null && mc.details != null) {
            val micMuted = isMicMuted
            val netMuted = collaborationController.isNetworkMuted
            val muteLocked = mc.details!!.muteLocked
            // mMuteRoulette is dereferenced with !!, so it must be assigned before this runs in a
            // collaboration call, or this throws. The result combines three inputs: the local mic
            // mute, the network mute and the conference mute lock.
            mVccsMuteInfo = mMuteRoulette!!.onMuteStateChanged(micMuted, netMuted, muteLocked)
            // When false, mVccsMuteInfo is still refreshed but no views are redrawn. The caller is
            // then responsible for a later view update.
            if (bForceUpdateViews) {
                updateVccsMuteViewProperties()
            }
        }
    }

    private fun setVccsParticipantIndicators(participantsAdded: Int, participantsRemoved: Int) {
        // Stores the latest added and removed counts, replacing any earlier pair, so that the two
        // minibar indicator views can read them when they update.
        mVccsParticipantsCountDelta = Pair.create(participantsAdded, participantsRemoved)
        updateViewProperties(R.id.activity_vccs_minibar_part_added)
        updateViewProperties(R.id.activity_vccs_minibar_part_removed)
        fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_added,
                R.id.activity_vccs_minibar_part_removed)
    }

    private fun updateRecordingViewProperties() {
        updateViewProperties(R.id.call_screen_recording_icon)
        updateViewProperties(R.id.call_screen_recording_icon_outer)
        updateViewProperties(R.id.call_screen_recording_icon_layout)
        updateViewProperties(R.id.button_call_record_vccs_container)
        updateViewProperties(R.id.button_call_record_vccs_inner)
        updateViewProperties(R.id.button_call_record_vccs_outer)
        // button_call_record_vccs_outer is refreshed above but is not in this fired list, so
        // listeners are not told about it.
        fireOnViewPropertiesUpdated(R.id.call_screen_recording_icon,
                R.id.call_screen_recording_icon_outer,
                R.id.call_screen_recording_icon_layout,
                R.id.button_call_record_vccs_container,
                R.id.button_call_record_vccs_inner)
    }

    private fun updateCollabToolbarProperties() {
        updateViewProperties(R.id.collab_toolbar_chat)
        updateViewProperties(R.id.collab_toolbar_participants)
        updateViewProperties(R.id.collab_toolbar_chime_disable)
        updateViewProperties(R.id.collab_toolbar_chime_enable)
        updateViewProperties(R.id.collab_toolbar_lock_conference)
        updateViewProperties(R.id.collab_toolbar_unlock_conference)
        updateViewProperties(R.id.collab_toolbar_video_settings)
        updateViewProperties(R.id.collab_toolbar_hold)
        updateViewProperties(R.id.collab_toolbar_unhold)
        updateViewProperties(R.id.collab_toolbar_add_video)
        updateViewProperties(R.id.collab_toolbar_remove_video)
        updateViewProperties(R.id.collab_toolbar_recording_on)
        updateViewProperties(R.id.collab_toolbar_recording_off)
        updateViewProperties(R.id.collab_toolbar_network_recording_on)
        updateViewProperties(R.id.collab_toolbar_network_recording_off)
        updateViewProperties(R.id.collab_toolbar_copy_vccs_link)
        updateViewProperties(R.id.collab_toolbar_assign_video_floor_to_me)
        updateViewProperties(R.id.collab_toolbar_remove_video_floor)
        fireOnViewPropertiesUpdated(R.id.collab_toolbar_chat,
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
                R.id.collab_toolbar_remove_video_floor)
    }

    protected fun updateCollabStatusOverlayProperties() {
        updateViewProperties(R.id.collab_overlay_container)
        updateViewProperties(R.id.collab_overlay_status_icon)
        updateViewProperties(R.id.collab_overlay_status_title)
        updateViewProperties(R.id.collab_overlay_status_subtitle)
        updateViewProperties(R.id.overlay_button_mute_vccs)
        updateViewProperties(R.id.overlay_button_speaker_mute)
        updateViewProperties(R.id.overlay_speaker_muted)
        fireOnViewPropertiesUpdated(R.id.collab_overlay_container,
                R.id.collab_overlay_status_icon,
                R.id.collab_overlay_status_title,
                R.id.collab_overlay_status_subtitle,
                R.id.overlay_button_mute_vccs,
                R.id.overlay_button_speaker_mute,
                R.id.overlay_speaker_muted)
    }

    fun updateCollabScreenShareZoomProperties() {
        updateViewProperties(R.id.call_control_panel_layout)
        updateViewProperties(R.id.video_screen_hangup)
        updateViewProperties(R.id.call_screen_hangup)
        updateViewProperties(R.id.button_mute_vccs_container)
        updateViewProperties(R.id.button_video_mute_vccs_container)
        updateViewProperties(R.id.call_screen_camera_front_back)
        updateViewProperties(R.id.call_screen_send_video_toggle)
        updateViewProperties(R.id.call_screen_local_video_toggle)
        fireOnViewPropertiesUpdated(R.id.call_control_panel_layout,
                R.id.video_screen_hangup,
                R.id.call_screen_hangup,
                R.id.button_mute_vccs_container,
                R.id.button_video_mute_vccs_container,
                R.id.call_screen_camera_front_back,
                R.id.call_screen_send_video_toggle,
                R.id.call_screen_local_video_toggle)
    }

}
