package com.lanvino.voip.ui.call.presenters

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import android.view.SurfaceView
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.Validator
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesPresenter
import io.reactivex.disposables.Disposable

abstract class AbstractCallPresenter : AbstractPresenter() {

    /**************************************** EVENTS **************************************************/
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
        JOIN_LINK_READY,					// join link for invitation is ready
        SHOW_TOAST,          	            // Toast should be displayed to user
        SHOW_MAX_CALLS_REACHED_DIALOG   // Max calls reached dialog needs to be shown to the user
    }

	override fun explanationDialogCancelled(requestCode: Int) {
		super.explanationDialogCancelled(requestCode)
		// Request codes match the permission requests in this class: 108 is sent by startRecording
		// and 113 by the mute toggles. Code 109 is handled the same way as 108.
		when (requestCode) {
			108, 109 -> {
				firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING)
			}
			// When microphone access is refused, the call is forced to muted so the UI and the
			// collaboration side agree with the fact that no audio can be captured.
			113 -> {
				getCallsApi().setMicMuteState(true)
                updateMuteViewProperties()
                notifyVccsMuteStateChanged(true)
			}
		}
	}

    private fun isMicChangeAllowed(): Boolean {
        return getActiveCall() != null
    }

    /**
     * Reports muted when the permission is missing, even if the phone controller has not muted,
     * because without the permission no audio is sent.
     */
    protected val isMicMuted: Boolean
        get() = phoneCtrl.isMicrophoneMuted() || !PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)

    /**
     * Does nothing when there is no active call. Without the permission it asks for it instead of
     * toggling, and a cancelled explanation then mutes.
     */
    fun toggleMute() {
        if (getActiveCall() != null) {
            if (PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
                if (isMicMuted) {
                    getCallsApi().setMicMuteState(false)
                } else {
                    getCallsApi().setMicMuteState(true)
                }
            } else {
                requestOnePermission(Manifest.permission.RECORD_AUDIO, 113,
                    getString(R.string.tPermissionMicrophone))
            }
        }
    }

    /**
     * Unlike toggleMute, this does not require an active call, so it can also act during a
     * collaboration session.
     */
    fun toggleCollabMute() {
        Log.d("AbstractCallPresenter", "toggleCollabMute")
        if (PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
            if (isMicMuted) {
                getCallsApi().setMicMuteState(false)
            } else {
                getCallsApi().setMicMuteState(true)
            }
        } else {
            requestOnePermission(Manifest.permission.RECORD_AUDIO, 113,
                getString(R.string.tPermissionMicrophone))
        }
    }

    /**
     * Only ever mutes, and never unmutes. When already muted it makes no call.
     */
    fun setCollabMute() {
        Log.d("AbstractCallPresenter", "setCollabMute")
        if (PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
            if (!isMicMuted) {
                getCallsApi().setMicMuteState(true)
            }
        } else {
            requestOnePermission(Manifest.permission.RECORD_AUDIO, 113,
                getString(R.string.tPermissionMicrophone))
        }
    }

    fun toggleHold() {
        if (getActiveCall() != null) {
            if (getActiveCall()!!.isLocalHold()) {
                getCallsApi().resume()
            } else {
                getCallsApi().hold()
            }
        }
    }

    fun setHold(hold: Boolean) {
        if (getActiveCall() != null) {
            if (hold) {
                getCallsApi().hold()
            } else {
                getCallsApi().resume()
            }
        }
    }

    val isLocalHold: Boolean
        get() = if (getActiveCall() != null) getActiveCall()!!.isLocalHold() else false

    fun setOutputDevice(device: EPhoneAudioOutput) {
        getCallsApi().setOutputDevice(device, true)
    }

    fun toggleSpeaker() {
        getCallsApi().toggleSpeakerByUser()
    }

    fun swapCalls() {
        getCallsApi().swap()
    }

    fun mergeCalls() {
        getCallsApi().merge()
    }

    fun splitCalls() {
        getCallsApi().split()
    }

    fun answer() {
        getCallsApi().answer()
    }

    /**
     * The result reflects the call count before hangup, so true means this hangup ends the last
     * call. It is still true when no active call was found and nothing was hung up.
     */
    fun hangupActiveCall(): Boolean {
        val justOneCall = getCallsApi().getCalls().size == 1
        val callInfo = getCallsApi().getActiveCall()
        if (callInfo != null) {
            getCallsApi().hangup(callInfo.callId)
        }
        return justOneCall
    }

    /**
     * Same as hangupActiveCall, but targets the most important call, for example an incoming call,
     * rather than the active one.
     */
    fun hangup(): Boolean {
        val justOneCall = getCallsApi().getCalls().size == 1
        val callInfo = getCallsApi().getMostImportantCall()
        if (callInfo != null) {
            getCallsApi().hangup(callInfo.callId)
        }
        return justOneCall
    }

    fun swapCamera() {
        getCallsApi().swapCamera()
    }

    fun isVideoActive(): Boolean {
        var isActive = false
        if (getActiveCall() != null) {
            isActive = getActiveCall()!!.isVideo()
        }
        return isActive
    }

    val isScreenShareActive: Boolean
        get() = getCollaborationController().isScreenshareActive()

    fun toggleSendVideo() {
        val activeCall: CallInfo? = getActiveCall()
        if (activeCall != null) {
            // While video is up, the button pauses or resumes sending the camera. Before video has
            // started, it starts video instead.
            if (isVideoActive()) { // Video active so toggle capture
                if (activeCall.isSendingVideo()) {
                    getCallsApi().stopCapture()
                } else {
                    getCallsApi().startCapture()
                }
            } else {  // no video yet so start video now
                startVideo()
            }
        }
    }

	fun sendCustomPresetDtmf() {
		val presetDtmf = settings.getStr(ESetting.ProvisioningPresetDtmf)
		sendDtmf(presetDtmf)
	}

    fun sendDtmf(signal: String) {
        getCallsApi().sendDtmf(signal)
    }

    fun isRecordingPossible(): Boolean {

        if (isCollabCall()) {
            val activeCall = getActiveCall()
            // The active call is assumed non-null whenever isCollabCall is true.
            val activeCallId = activeCall!!.getCallId()
            if (!getCollaborationController().isRecordingPossible(activeCallId)) {
                return false
            }

            val status = ParticipantManager.getSelf()
            // own participant must be present with call status 0
            val idle = status != null && status.getCallStatus() == 0
            val collabRecording = settings.getBool(ESetting.FeatureCallRecording) && settings.getBool(ESetting.CollaborationRecordingEnabled)
            // Local collaboration recording is hidden when network recording to a drop box is
            // available, so only one recording path is shown.
            return idle && collabRecording && !isNetworkRecordingPossible()
        } else {
            val activeCall: CallInfo? = getCallsApi().getActiveCall()
            // Outside collaboration, recording needs both the recording feature and an active
            // call.
            return if (!phoneCtrl.callRecordingEnabled() || activeCall == null) false else true
        }
    }

    fun isNetworkRecordingPossible(): Boolean {
        val conference = getCollaborationController().getMonitoredConference()
        return settings.getBool(ESetting.CollaborationRecordingEnabled) && conference != null && conference.hasDropBox()
    }

    fun isNetworkRecording(): Boolean {
        val conference = getCollaborationController().getMonitoredConference()
        return conference != null && conference.isNetworkRecording()
    }

    fun setNetworkRecording(enabled: Boolean) {
        getCollaborationController().setNetworkRecording(enabled)
    }

    fun canStartRecording(): Boolean {
        return phoneCtrl.isTurnOnRecordingPossible()
    }

    fun canStopRecording(): Boolean {
        return phoneCtrl.isTurnOffRecordingPossible()
    }

    fun startRecording() {
        val permissions: MutableSet<String> = HashSet()
        permissions.add(Manifest.permission.RECORD_AUDIO)
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // checkMultiplePermissions returns the permissions still missing, so any non-empty result
        // means audio or storage access is absent. The request uses code 108, and cancelling its
        // explanation dialog fires CALL_RECORD_PERMISSION_MISSING.
        if (!PermissionHandler.checkMultiplePermissions(context, permissions).isEmpty()) {
            requestMultiplePermissions(permissions, 108, getString(R.string.tPermissionRecordAudio))
        } else {
            val call: CallInfo? = getActiveCall()
            if (call == null) {
                updateRecordingViewProperties()
                return
            }

            // Ordinary calls record locally. For VCCS calls, local recording starts only when
            // collaboration is available, a conference is monitored and it has no drop box;
            // otherwise nothing is started and the view is just refreshed.
            if (!call.isVccsCall()) {
                phoneCtrl.turnOnCallRecording()
            } else if (getCollaborationController().isCollabAvailable() && getCollaborationController().getMonitoredConference() != null) {
                val conference = getCollaborationController().getMonitoredConference()
                val hasCollabRecording = conference!!.hasDropBox()
                if (!hasCollabRecording) {
                    Log.d("AbstractCallPresenter", "collab starting local recording")
                    phoneCtrl.turnOnCallRecording()
                    getCollaborationController().setRecordingCall(true)
                }
            }

            updateRecordingViewProperties()
        }
    }

    fun stopRecording() {
        // Collaboration recording is cleared first when the controller is available; local
        // recording is then always turned off, whether or not collaboration was in use.
        if (getCollaborationController().isCollabAvailable()) {
            getCollaborationController().setRecordingCall(false)
        }
        phoneCtrl.turnOffCallRecording()
        updateRecordingViewProperties()
    }

    fun shouldShowDeclineReminder(): Boolean {
        return settings.getBool(ESetting.CallReminderEnabled)
    }

    fun scheduleCallReminder() {
        if (getActiveCall() == null) {
            return
        }
        // The display name falls back first to the remote user and then to an "unknown" label, so
        // the reminder always has a non-empty name before the non-null assertion.
        var displayName = getCallDisplayName(getIncomingCall())
        if (TextUtils.isEmpty(displayName) && getIncomingCall() != null) {
            displayName = getIncomingCall()!!.getRemoteUser()
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = context.getString(R.string.pr_status_unknown)
        }
        val reminderText = getString(R.string.tCallReminderDisplayTextShort, displayName)
        callReminders.scheduleCallReminder(displayName!!, reminderText)
    }

	/**
	 * Returns silently when the bundle has no BUDDY_IDS. INPUT_TEXT must be present, or the
	 * non-null assertion throws. A missing CONVERSATION_TYPE reads as 0.
	 */
	fun sendDeclineMessage(chatInfo: Bundle) {
		val buddyIds = chatInfo.getStringArrayList("BUDDY_IDS")
		if (buddyIds == null) {
			return
		}
		val participants = ParticipantsSet()
		for (buddyId in buddyIds) { participants.add(Participant(buddyId)) }

		val text = chatInfo.getString("INPUT_TEXT")
		val chatType = chatInfo.getInt("CONVERSATION_TYPE")
		val kind: ImConversationData.Kind = ImConversationData.kindFromType(ChatType.typeFromInt(chatType))

		chatApi.sendMessage(participants, text!!, kind)
	}

    fun canShowStats(): Boolean {
        val guiVisibility = ClientConfig.get().getGuiVisibility(EGuiElement.CallStatisticsSystemMenu)
        return guiVisibility != null && guiVisibility == EGuiVisibility.Enabled
    }



    open fun isTransferDisabled(): Boolean {
        return getActiveCall() == null || getCallsApi().isConference() || isCollabCall() || settings.getBool(ESetting.DisableCallTransfer)
    }

    fun canTransferBlind(): Boolean {
        // The identity check works because EGuiVisibility values are enum constants. A null
        // visibility counts as disabled.
        val transferEnabled = ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) === EGuiVisibility.Enabled
        // Blind transfer needs exactly one call. Attended transfer needs exactly two calls on the
        // same account.
        return transferEnabled && getCallsApi().getCalls().size == 1
    }

    fun canTransferAttended(): Boolean {
        val transferEnabled = ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) === EGuiVisibility.Enabled
        val twoCalls = getCallsApi().getCalls().size == 2
        val sameAccount = getCallsApi().isUsingOneAccount()
        return twoCalls && transferEnabled && sameAccount
    }

    fun canPark(): Boolean {
        return phoneCtrl.isCallParkEnabled()
    }

    val isStarCodesEnabled: Boolean
        get() = StarCodesPresenter.isStarCodesEnabled(phoneCtrl)

    fun callStarCode(number: String, isDtmf: Boolean) {
        if (isDtmf) {
            val activeCall = phoneCtrl.activeCall
            if (activeCall != null) {
                phoneCtrl.sendDtmf(activeCall.callId, number)
            }
        } else {
            val callCount = phoneCtrl.callCount
            // A new star-code call is refused when it would exceed the configured maximum. For
            // example, with MaxCallsAllowed 2 and 2 calls already up, the dialog is shown instead.
            if (callCount >= settings.getInt(ESetting.MaxCallsAllowed)) {
                firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG)
            } else {
                phoneCtrl.call(number, null, "")
            }
        }
    }

    fun parkCall() {
        if (getActiveCall() != null && getCallsApi().getCalls().size == 1) {
            // The flag is set before the transfer or call so the park can be told apart from a
            // normal transfer. It is reset only on the path where the transfer is impossible.
            phoneCtrl.setAboutToCallPark(true)

            val location = settings.getStr(ESetting.CallParkExtension)
            val stripDash = settings.getBool(ESetting.StripDash)
            val mode = settings.getInt(ESetting.CallParkMode)

            // The park extension is normalised, with dashes stripped when StripDash is set. If the
            // result is neither a valid user name nor a valid number, nothing happens and the flag
            // stays set.
            val number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(location, stripDash)
            if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
                val message = getString(R.string.tCallParkingAt) + " " + settings.getStr(ESetting.CallParkLocation)
                firePresenterEvent(Events.SHOW_TOAST, message)

                // Mode 0 parks by transferring the call to the extension. Modes 1 and 2 place a
                // new call to it on the active call's account. Any other mode only shows the
                // toast.
                if (mode == 0) {
                    if (getActiveCall()!!.isTransferPossible()) {
                        getCallsApi().transferTo(number!!)
                    } else {
                        phoneCtrl.setAboutToCallPark(false)
                        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPhoneTabTransferNotPossible))
                    }
                } else if (mode == 1 || mode == 2) {
                    getCallsApi().call(number!!, getActiveCall()!!.accountId)
                }
            }
        }
    }

    fun attendedTransfer() {
        getCallsApi().attendedTransfer()
    }

    fun canStartVideo(): Boolean {
        return getCallsApi().canStartVideo()
    }

    fun canStopVideo(): Boolean {
        return getCallsApi().canStopVideo()
    }

    fun startVideo() {
        getCallsApi().startVideo()
    }

    fun stopVideo() {
        getCallsApi().stopVideo()
    }

    protected fun isVideoRejected(call: CallInfo?): Boolean {
        return call != null && !call.isVideo() && call.isVideoRejected()
    }

    // ********************** START OF SURFACE AND VIDEO ROUTINES ************************** //

    fun setupDeviceOrientation() {
        videoController.setupDeviceOrientation()
    }

    fun getLocalVideoSurface(): SurfaceView? {
        return videoController.getCapturingSurface()
    }

    fun getRemoteVideoSurface(): SurfaceView {
        return videoController.getRemoteVideoSurface()
    }
    // ********************** END OF SURFACE AND VIDEO ROUTINES ************************** //

    /******************************************* COLLABORATION *******************************************/
    private var mCollabCallStatus: CollabCallStatus? = null

    fun isCollabConnectionAvailable(): Boolean {
        return getCollaborationController().hasVccsConnection()
    }

    fun isCollabStatusConnecting(): Boolean {
        return getCollaborationController().isCollabStatusConnecting()
    }

    fun isCurrentUserModerator(): Boolean {
        return ParticipantManager.isCurrentUserModerator()
    }

    fun hasAssignedVideoFloor(): Boolean {
        return getCollaborationController().hasAssignedVideoFloor()
    }

    fun getChimeStatus(): Boolean {
        return getCollaborationController().isChimeActive()
    }

    fun isConferenceLocked(): Boolean {
        return getCollaborationController().isConferenceLocked()
    }

    fun isCollabConnectionFailed(): Boolean {
        return mCollabCallStatus === CollabCallStatus.CONNECTION_FAILED
    }

    fun setChime(chime: Boolean) {
        getCollaborationController().setChime(chime)
    }

    fun setLockConference(lockConference: Boolean) {
        getCollaborationController().setLockConference(lockConference)
    }

    /* Requests the invite URL of the monitored conference and fires JOIN_LINK_READY with it;
     * a pending request is disposed first. */
    private var mInviteDisposable: Disposable? = null

    fun copyVccsLink() {
        // A pending request is disposed first so that only the newest request can fire
        // JOIN_LINK_READY.
        if (mInviteDisposable != null) {
            mInviteDisposable!!.dispose()
        }
        mInviteDisposable = getCollaborationController().rx().inviteUrl
            .subscribe({ invite ->
                val url = invite.component2()
                firePresenterEvent(Events.JOIN_LINK_READY, url)
            }, { error -> Log.e("AbstractCallPresenter", "copyVccsLink", error) })
    }

}
