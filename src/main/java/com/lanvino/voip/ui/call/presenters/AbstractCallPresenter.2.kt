package com.lanvino.voip.ui.call.presenters

import android.content.Intent
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.video.IVideoCtrlObserver
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.counterpath.sdk.pb.VccsConference

abstract class AbstractCallPresenter : AbstractPresenter() {

    /**
     * Interval in milliseconds.
     */
    private val mRepeatInterval = 1000

    /**
     * -1 marks that no call has been seen as active yet.
     */
    private var lastActiveCallId = -1

    /**
     * Running counts as (added, removed) of other participants, used by
     * setVccsParticipantIndicators.
     */
    private var mVccsParticipantsCountDelta = Pair.create(0, 0)

    // last status, which effected UI
    var mCollabCallStatus = CollabCallStatus.IN_CALL

    enum class Events : IPresenterEventTypeEnum {
        VIEW_PROPERTIES_UPDATED, DEVICE_ORIENTATION_CHANGED, NOTIFICATION, CALL_RECORD_PERMISSION_MISSING, REQUEST_DTMF, OVERLAPPING_OUTGOING_CALL, CALL_ENDED, CALL_ACCEPTED, ON_TIMER, CONTACT_PHOTO_LOADED, COLLAB_CHAT_LOADED, NO_CALLS, REMOTE_HELD, UI_NOTIFICATION_REQUIRED, JOIN_LINK_READY, SHOW_TOAST, SHOW_MAX_CALLS_REACHED_DIALOG
    }

    /*
     * CollabController listener
     */
    private val mCollabListener: ICollaborationObserver = object : CollabObserverAdapter() {
        override fun onCollabError(reason: Int) {
            // reason is a string resource id, not an error code, and it is resolved before the
            // event is fired.
            firePresenterEvent(Events.NOTIFICATION, getString(reason))
        }

        override fun onVccsConnectionChanged(connectionAvailable: Boolean) {
            updateViewProperties(R.id.collab_overlay_container)
            updateViewProperties(R.id.collab_overlay_status_icon)
            updateViewProperties(R.id.collab_overlay_status_title)
            updateViewProperties(R.id.collab_overlay_status_subtitle)
            fireOnViewPropertiesUpdated(R.id.collab_overlay_container, R.id.collab_overlay_status_icon, R.id.collab_overlay_status_title, R.id.collab_overlay_status_subtitle)
        }

        override fun onConferenceChanged(conference: SimpleVccsConference) {
            // Updates without details are ignored entirely, so no view is refreshed and the mute
            // state is not re-sent.
            if (conference.details == null) {
                return
            }
            updateViewProperties(R.id.call_screen_display_name)
            updateViewProperties(R.id.call_screen_incoming_display_name)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer)
            updateViewProperties(R.id.video_screen_toolbar)
            updateViewProperties(R.id.video_screen_vccs_toolbar_container)
            updateViewProperties(R.id.collab_toolbar_chat)
            updateViewProperties(R.id.collab_toolbar_participants)
            updateViewProperties(R.id.collab_toolbar_unlock_conference)
            updateViewProperties(R.id.collab_toolbar_lock_conference)
            // The id list must match the ids updated just above, or the view redraws stale or
            // missing properties. The lock and unlock ids are listed here in a different order
            // than they are updated.
            fireOnViewPropertiesUpdated(R.id.call_screen_display_name, R.id.call_screen_incoming_display_name, R.id.activity_vccs_minibar_part_recording, R.id.activity_vccs_minibar_part_recording_icon_outer, R.id.video_screen_toolbar, R.id.video_screen_vccs_toolbar_container, R.id.collab_toolbar_chat, R.id.collab_toolbar_participants, R.id.collab_toolbar_lock_conference, R.id.collab_toolbar_unlock_conference)
            notifyVccsMuteStateChanged(true)
            updateVccsVisibilityToggles()
        }

        override fun onParticipantListChanged(added: List<VccsConference.ParticipantStatus>, removed: List<VccsConference.ParticipantStatus>, updated: List<VccsConference.ParticipantStatus>) {
            notifyVccsMuteStateChanged(true)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer)
            updateViewProperties(R.id.call_screen_send_video_toggle)
            updateViewProperties(R.id.video_screen_toolbar)
            updateViewProperties(R.id.video_screen_vccs_toolbar_container)
            updateViewProperties(R.id.collab_toolbar_participants)
            fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_recording, R.id.activity_vccs_minibar_part_recording_icon_outer, R.id.call_screen_send_video_toggle, R.id.video_screen_toolbar, R.id.video_screen_vccs_toolbar_container, R.id.collab_toolbar_participants)

            val self = ParticipantManager.getSelf()
            val hasChanges = added.isNotEmpty() || removed.isNotEmpty() || updated.isNotEmpty()
            var selfUpdated = false
            if (self != null) {
                ParticipantManager.removeParticipant(self, added)
                ParticipantManager.removeParticipant(self, removed)
                // Only the result for the updated list is kept. Self appearing in added or removed
                // does not set selfUpdated.
                selfUpdated = ParticipantManager.removeParticipant(self, updated)
            }
            // hasChanges is computed before self is removed, so it stays true when self was the
            // only entry in the lists. In that case selfUpdated also holds and the recording and
            // toolbar views are refreshed.
            if (hasChanges && selfUpdated) {
                updateRecordingViewProperties()
                updateCollabToolbarProperties()
            }
            // Self is stripped from all three lists first, so the counts below never include the
            // local participant. A change touching only other participants' status (updated
            // non-empty, added and removed empty, self not in updated) skips the indicator
            // refresh.
            if (added.isNotEmpty() || removed.isNotEmpty() || selfUpdated) {
                // Both Pair halves are nullable Java Integers, so a null half counts as zero. For
                // example, with a stored delta of (2, 1), 3 added and 1 removed, the call is
                // setVccsParticipantIndicators(5, 2).
                val incSelf = if (mVccsParticipantsCountDelta.first == null) 0 else mVccsParticipantsCountDelta.first!!
                val decSelf = if (mVccsParticipantsCountDelta.second == null) 0 else mVccsParticipantsCountDelta.second!!
                setVccsParticipantIndicators(incSelf + added.size, decSelf + removed.size)
            }
        }

        override fun onNewParticipantList(participants: List<VccsConference.ParticipantStatus>) {
            notifyVccsMuteStateChanged(true)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer)
            updateViewProperties(R.id.call_screen_send_video_toggle)
            fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_recording, R.id.activity_vccs_minibar_part_recording_icon_outer, R.id.call_screen_send_video_toggle)

            val self = ParticipantManager.getSelf()
            val isNotEmpty = participants.isNotEmpty()
            // With no known self, nothing is removed and selfUpdated stays false. The recording
            // and toolbar refresh below is then skipped even for a non-empty list.
            val selfUpdated = if (self != null) ParticipantManager.removeParticipant(self, participants) else false
            if (isNotEmpty && selfUpdated) {
                updateRecordingViewProperties()
                updateCollabToolbarProperties()
            }
            // A full list replaces any delta, so it is reported as all added and none removed. The
            // size is taken after self has been removed from the list.
            setVccsParticipantIndicators(participants.size, 0)
        }

        override fun onSelfJoinedConference() {
            super.onSelfJoinedConference()
            updateViewPropertiesAndNotify(R.id.call_activity_minibar)
            updateCollabToolbarProperties()
            updateRecordingViewProperties()
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar)
            // Joining resets any earlier overlay status, such as PIN_REQUIRED or CONNECTING, back
            // to IN_CALL before the overlay is refreshed.
            mCollabCallStatus = CollabCallStatus.IN_CALL
            Log.d("AbstractCallPresenter", "onSelfJoinedConference: CollabCallStatus = IN_CALL")
            updateCollabStatusOverlayProperties()
            updateViewPropertiesAndNotify(R.id.call_control_panel_layout)
        }

        override fun onSelfKicked() {
            super.onSelfKicked()
            updateViewPropertiesAndNotify(R.id.call_activity_minibar)
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar)
            // KICKED is what keeps onCollabKillActivity from closing the screen, so it must be set
            // before the overlay refresh and before any kill request arrives.
            mCollabCallStatus = CollabCallStatus.KICKED
            updateCollabStatusOverlayProperties()
        }

        override fun onCollabConnectionFailed() {
            super.onCollabConnectionFailed()
            mCollabCallStatus = CollabCallStatus.CONNECTION_FAILED
            updateCollabStatusOverlayProperties()
        }

        override fun onSelfNetworkMuteChanged() {
            notifyVccsMuteStateChanged(true)
        }

        // Screenshare takes the maximized slot, and zoom is reset for each new share. A visible
        // remote video is shrunk so that only one preview stays maximized.
        override fun onScreenshareStarted(url: String) {
            // The preview visibility is kept in settings, so it also holds for views created after
            // this event.
            getSettings().set(ESetting.ScreenSharePreviewVisible, true)
            setScreenshareZoomActive(false)
            getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(true)
            updateScreenshareViewProperties()
            if (isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(false)
                updateVideoViewProperties()
            }
        }

        // When sharing stops, remote video gets the maximized slot back. If remote video was
        // hidden, its visibility is toggled instead of being maximized.
        override fun onScreenshareStopped() {
            getSettings().set(ESetting.ScreenSharePreviewVisible, false)
            if (isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(true)
                updateVideoViewProperties()
            } else {
                toggleMediaPreviewVisibility(MediaPreview.VIDEO_REMOTE)
            }
            updateCollabScreenShareZoomProperties()
            updateScreenshareViewProperties()
            updateCollabStatusOverlayProperties()
        }

        override fun onScreenshareUpdate() {
            updateScreenshareViewProperties()
        }

        override fun onCollabChatStarted() {
            super.onCollabChatStarted()
            updateMuteViewProperties()
            updateVccsMuteViewProperties()
            updateViewProperties(R.id.call_activity_drawer)
            updateViewProperties(R.id.call_activity_minibar)
            updateViewProperties(R.id.call_activity_minibar_im_container)
            updateViewProperties(R.id.video_screen_toolbar)
            updateViewProperties(R.id.video_screen_vccs_toolbar_container)
            updateViewProperties(R.id.collab_toolbar_chat)
            fireOnViewPropertiesUpdated(R.id.call_activity_drawer, R.id.call_activity_minibar, R.id.call_activity_minibar_im_container, R.id.video_screen_toolbar, R.id.video_screen_vccs_toolbar_container, R.id.collab_toolbar_chat)
            firePresenterEvent(Events.COLLAB_CHAT_LOADED)
        }

        override fun onNetworkRecordingChanged(networkRecording: Boolean) {
            updateRecordingViewProperties()
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_off)
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_on)
        }

        override fun onConferenceIsLocked() {
            mCollabCallStatus = CollabCallStatus.LOCKED
            updateCollabStatusOverlayProperties()
        }

        override fun onPinRequired() {
            mCollabCallStatus = CollabCallStatus.PIN_REQUIRED
            updateCollabStatusOverlayProperties()
        }

        // A correct PIN only moves the overlay to CONNECTING. IN_CALL is set later, by
        // onSelfJoinedConference.
        override fun onPinSubscriptionSuccess(okPin: String) {
            mCollabCallStatus = CollabCallStatus.CONNECTING
            updateCollabStatusOverlayProperties()
        }

        // While KICKED, CLOSED or LOCKED, the call activity stays open so the collab overlay can
        // keep showing that status. Every other status closes it through a local broadcast.
        override fun onCollabKillActivity() {
            if (mCollabCallStatus == CollabCallStatus.KICKED || mCollabCallStatus == CollabCallStatus.CLOSED || mCollabCallStatus == CollabCallStatus.LOCKED) {
                Log.d("AbstractCallPresenter", "onCollabKillActivity: collab overlay screen is shown, collab call status = $mCollabCallStatus")
            } else {
                Log.d("AbstractCallPresenter", "onCollabKillActivity: CallActivity.ACTION_KILL_CALL_ACTIVITY, collab status: $mCollabCallStatus")
                // The broadcast is local to this process, so only receivers registered with
                // LocalBroadcastManager for this action get it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ACTION_KILL_CALL_ACTIVITY"))
            }
        }
    }

    /*
     * PhoneCtrl listener
     */
    private val mPhoneCtrlListener: IPhoneCtrlObserver = object : PhoneObserverAdapter() {
        override fun onMicrophoneMuteChanged() {
            // The current mute flag is read back from phoneCtrl instead of being passed in by the
            // event.
            onInputChanged(phoneCtrl.isMicrophoneMuted)
        }
    }

    /**
     * CallsController listeners
     */
    private val mCallsApiListener: ICallsApiListener = object : ICallsApiListener {
        override fun onActiveCallChanged(newActiveCall: CallInfo) {
            this@AbstractCallPresenter.onActiveCallChanged(newActiveCall)
        }

        override fun onCallUpdated(call: CallInfo) {
            this@AbstractCallPresenter.onCallUpdated(call)
        }

        override fun onCallRecordingStatusChanged() {
            this@AbstractCallPresenter.onCallRecordingStatusChanged()
        }

        override fun onNewCall(newCall: CallInfo, first: Boolean) {
            this@AbstractCallPresenter.onNewCall(newCall, first)
        }

        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            this@AbstractCallPresenter.onCallEnded(endedCall, last)
        }

        // Recording start requests are not handled by this presenter.
        override fun onCallRecordingStartRequested() {}
        override fun onOutputChanged(output: EPhoneAudioOutput) {
            this@AbstractCallPresenter.onOutputChanged(output)
        }
    }

    /**
     * VideoCtrl listeners
     */
    private val mVideoControllerListener: IVideoCtrlObserver = object : IVideoCtrlObserver {
        // Video state changes are ignored here. Only the capture device list and orientation are
        // forwarded.
        override fun onVideoStateChanged(videoState: VideoData.EVideoState, videoData: VideoData) {}
        override fun onCaptureDevicesListUpdated() {
            this@AbstractCallPresenter.onCaptureDevicesListUpdated()
        }

        override fun onDeviceOrientationChanged(orientation: VideoData.EOrientation) {
            this@AbstractCallPresenter.onDeviceOrientationChanged(orientation)
        }
    }

    /**
     * Buddies listeners
     */
    private val mBuddyListener: Buddies.IObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            updateViewProperties(R.id.call_screen_answer_view)
            updateViewProperties(R.id.call_screen_incoming_popup_message)
            fireOnViewPropertiesUpdated(R.id.call_screen_answer_view, R.id.call_screen_incoming_popup_message)
        }

        override fun onBuddyRemoved(buddy: Buddy) {
            // Only the popup message is recomputed, yet both ids are announced, so the answer view
            // redraws with the properties it already had.
            updateViewProperties(R.id.call_screen_incoming_popup_message)
            fireOnViewPropertiesUpdated(R.id.call_screen_answer_view, R.id.call_screen_incoming_popup_message)
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {}
    }
}
