package com.lanvino.voip.ui.call.presenters

import android.graphics.drawable.Drawable
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.types.EAccountType
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.phone.CallQuality
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.EAudioOutput
import com.counterpath.sdk.pb.VccsConference
import java.util.EnumSet

abstract class AbstractCallPresenter() : AbstractPresenter() {

    private var mCollabCallStatus: CollabCallStatus? = null

    protected fun finalizeWork() {
        // While collaboration is still starting up (or its overlay must stay), keep the call screen alive
        if (isCollabConnectionAvailable() && !getCollaborationController().hasConferenceCall() || getCollaborationController().shouldKeepCollabOverlayScreen()) {
            // The status is set only when the overlay must stay; during plain collab start-up the
            // previous status is left as is.
            if (getCollaborationController().shouldKeepCollabOverlayScreen()) {
                // Kicked takes priority; any other reason for keeping the overlay is shown as
                // LOCKED.
                mCollabCallStatus = if (getCollaborationController().isParticipantKicked)
                    CollabCallStatus.KICKED else CollabCallStatus.LOCKED
            }
            Log.i("AbstractCallPresenter", "finalizeWork: Collab initializing... skipping. collab status: $mCollabCallStatus")
        } else {
            // Timer, NO_CALLS event and notifications are cleared only when no collaboration
            // session keeps the screen alive.
            stopIntervalTimer()
            firePresenterEvent(Events.NO_CALLS)
            notificationInCall.removeNotifications()
        }
    }

    open fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        debug("Call ended (" + (if (last) "" else "not ") + "last): " + endedCall)
        cancelContactUpdates(endedCall.getCallId())
        if (getCollaborationController().isConferenceCall(endedCall.getCallId())) {
            markParticipantChangesSeen()
        }
        // WAIT_FOR_HOST and KICKED are kept so the overlay keeps explaining why the user left; any
        // other collab status becomes CLOSED once a call ends.
        if (shouldShowCollabCallStatus() && mCollabCallStatus != CollabCallStatus.WAIT_FOR_HOST && mCollabCallStatus != CollabCallStatus.KICKED) {
            mCollabCallStatus = CollabCallStatus.CLOSED
        }
        // View properties are refreshed before finalizeWork so the ended state is published before
        // NO_CALLS may close the screen.
        updateAllViewProperties(true)
        // Only the last ended call tears down the screen; with calls remaining, just CALL_ENDED is
        // fired.
        if (last) {
            finalizeWork()
        } else {
            firePresenterEvent(Events.CALL_ENDED)
        }
    }

    /**
     * The parameter is only logged; the mute views read the current state themselves.
     */
    fun onInputChanged(microphoneIsMuted: Boolean) {
        if (ClientConfig.get().isDebugMode()) {
            debug("Media info changed: microphoneIsMuted " + microphoneIsMuted)
        }
        updateMuteViewProperties()
        // Mute state is pushed to the conference after the local views are refreshed.
        notifyVccsMuteStateChanged(true)
    }

    fun onOutputChanged(output: EPhoneAudioOutput) {
        if (ClientConfig.get().isDebugMode()) {
            debug("Output is $output")
        }
        // Output changes affect both the regular and overlay controls, so each view ID is
        // refreshed and notified.
        updateViewPropertiesAndNotify(R.id.output_button)
        updateViewPropertiesAndNotify(R.id.speaker_muted)
        updateViewPropertiesAndNotify(R.id.overlay_button_speaker_mute)
        updateViewPropertiesAndNotify(R.id.overlay_output_button)
        updateViewPropertiesAndNotify(R.id.overlay_speaker_muted)
        updateMuteViewProperties()
        notifyVccsMuteStateChanged(true)
    }

    private fun onDeviceOrientationChanged(orientation: VideoData.EOrientation) {
        debug("Device orientation changed (" + orientation.name + ")")
        firePresenterEvent(Events.DEVICE_ORIENTATION_CHANGED, orientation.getDegrees(false))
    }

    protected fun onCaptureDevicesListUpdated() {
        debug("Capture devices list updated")
        updateAllViewProperties(true)
    }

    private fun onCallQualityChanged(quality: CallQuality?) {
        debug("Call quality changed (" + quality + ")")
        // Both call-quality views are updated first, then a single combined update is fired.
        updateViewProperties(R.id.call_screen_call_quality_icon)
        updateViewProperties(R.id.call_screen_call_quality_text)
        fireAllViewPropertiesUpdated()
    }

    fun onCallRecordingStatusChanged() {
        updateRecordingViewProperties()
        debug("Call recording status changed!")
    }

    fun countOutputDevices(): Int {
        return phoneCtrl.getAvailableOutputDevices().size
    }

    fun getActiveOutputDevice(): EAudioOutput {
        return EAudioOutput.findByMediaInfo(phoneCtrl.getOutputDevice())
    }

    fun getSupportedOutputDevices(): EnumSet<EAudioOutput> {
        val supportedFromController = phoneCtrl.getAvailableOutputDevices()
        val result: EnumSet<EAudioOutput> = EnumSet.noneOf(EAudioOutput::class.java)
        // Several controller devices may map to the same EAudioOutput; the EnumSet collapses
        // duplicates, so this size can be smaller than countOutputDevices.
        for (out in supportedFromController) result.add(EAudioOutput.findByMediaInfo(out))
        return result
    }

    private fun getAudioOutputIcon(): DrawableAndContentDescription {
        val supportedOut = getSupportedOutputDevices()
        val canSpeak = supportedOut.contains(EAudioOutput.SPEAKER)
        val result = DrawableAndContentDescription()
        // No output devices yields an empty result with a null drawable and description.
        if (supportedOut.size == 0) {
            return result
        } else if (supportedOut.size == 1) {
            var icolor = if (phoneCtrl.isSpeakerMuted()) ESetting.ColorCallText else ESetting.ColorSelection
            val call = activeCall
            if (call == null || call.getState() != ECallState.OUTGOING && call.getState() != ECallState.ACTIVE) icolor = ESetting.ColorDkGary
            val firstAndOnly = supportedOut.iterator().next()
            result.drawable = firstAndOnly.loadPlainIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader)
            result.contentDescription = getString(firstAndOnly.getContentDescription())
        } else if (supportedOut.size == 2 && canSpeak) {
            val active = getActiveOutputDevice()
            var icolor = if ((active === EAudioOutput.SPEAKER) && !phoneCtrl.isSpeakerMuted()) ESetting.ColorSelection else ESetting.ColorCallText
            // With the earpiece as the alternative the speaker icon is always shown, while the
            // description still names the active device.
            if (supportedOut.contains(EAudioOutput.EARPIECE)) {
                result.drawable = EAudioOutput.SPEAKER.loadPlainIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader)
                result.contentDescription = getString(active.getContentDescription())
            } else {
                result.drawable = active.loadPlainIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader)
                result.contentDescription = getString(active.getContentDescription())
            }
        } else {
            val active = getActiveOutputDevice()
            val icolor = ESetting.ColorCallText
            result.drawable = active.loadSpinnerIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader)
            result.contentDescription = getString(active.getContentDescription())
        }
        return result
    }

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
        SHOW_MAX_CALLS_REACHED_DIALOG
    }

    private fun getCallStateDisplay(): String {
        // Defaults to "on hold by other party" for an active call that is neither locally nor
        // remotely unheld; only the ACTIVE branch overrides it.
        var otherParty = R.string.tOnHoldbyOtherParty
        return if (activeCall == null) {
            getString(R.string.tEmptyString)
        } else if (callsApi.isConference()) {
            // In conference mode only the first two calls are inspected; the list is assumed
            // non-null and to hold at least two entries, otherwise the index throws.
            val calls = callsApi.getCalls()!!
            // Both legs must be locally held to show "on hold"; a single held leg still shows the
            // conference label.
            if (calls[0].isLocalHold && calls[1].isLocalHold) {
                getString(R.string.tOnHold)
            } else if (calls[0].isRemoteHold && calls[1].isRemoteHold) {
                getString(R.string.tOnHoldbyOtherParty)
            } else {
                getString(R.string.tConference)
            }
        } else if (activeCall!!.isVideo()) {
            getString(R.string.tVideoNumber)
        } else if (activeCall!!.getState() == null) {
            // In debug mode a missing call state throws; release builds fall back to the "call
            // ended" text.
            if (ClientConfig.get().isDebugMode()) {
                throw RuntimeException("No call state for call " + activeCall!!.getRemoteDisplayName())
            }
            getString(R.string.tPhoneTabCallEnded)
        } else {
            // A null state was handled in the branch above, so the non-null assertion here cannot
            // fail on that path.
            when (activeCall!!.getState()!!) {
                ECallState.ENDED -> getString(R.string.tPhoneTabCallEnded)
                ECallState.INCOMING -> if (activeCall!!.isIncomingVideoCall()) {
                    getString(R.string.tIncomingVideoCall)
                } else {
                    getString(R.string.tIncomingAudioCall)
                }
                ECallState.OUTGOING -> getString(R.string.tOutgoingCallGenband)
                ECallState.ACTIVE -> {
                    if (activeCall!!.isLocalHold()) {
                        otherParty = R.string.tOnHold
                    } else if (!activeCall!!.isRemoteHold()) {
                        otherParty = R.string.tInCall
                    }
                    getString(otherParty)
                }
                else -> getString(R.string.tEmptyString)
            }
        }
    }

    private fun getCallTime(): String {
        var callTime = ""
        if (activeCall == null) {
            callTime = ""
            return callTime
        }
        if (callsApi.isConference()) {
            val calls = callsApi.calls!!
            // a conference shows the time of the call that started later
            callTime = if (calls[0].getCallTimeStart() > calls[1].getCallTimeStart()) calls[0].getCallTimeStr()
            else calls[1].getCallTimeStr()
        } else if (activeCall!!.getState() == ECallState.ACTIVE) {
            callTime = activeCall!!.getCallTimeStr()
        }
        return callTime
    }

    private fun shouldShowDtmf(callInfo: CallInfo): Boolean {
        return isActiveVoicemailCall(callInfo) || AbstractCallPresenterHelper.isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo)
    }

    protected fun isActiveVoicemailCall(callInfo: CallInfo): Boolean {
        // The primary account is looked up twice; a voicemail call is one whose remote user equals
        // the account's VMNumber as text.
        return accounts.getPrimaryAccount() != null
                && callInfo.getState() == ECallState.ACTIVE
                && accounts.getPrimaryAccount()!!.getStr(EAccountSetting.VMNumber).toString() == callInfo.getRemoteUser()
    }

    protected val isChatEnabled: Boolean
        protected get() = settings.getBool(ESetting.FeatureImps) && settings.getBool(ESetting.ImPresence)

    protected fun hasActiveChatAccounts(): Boolean {
        return !accounts.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty()
    }

    protected fun hasChatAccounts(): Boolean {
        return getImAccounts().isNotEmpty()
    }

    fun getImAccounts(): List<Account> {
        return accounts.getAccounts(IAccountsFilter { account -> account.type == EAccountType.Xmpp })
    }

    protected fun canUseVideoOptions(): Boolean {
        val ai = activeCall
        // Video options need an active, unheld, non-conference call with video enabled and not
        // previously rejected.
        return ai != null && ai.getState() == ECallState.ACTIVE
                && !ai.isLocalHold() && !ai.isRemoteHold() && !ai.isConference() && callsApi.isVideoEnabled()
                && !isVideoRejected(ai)
    }

    protected val isVideoEnabled: Boolean
        protected get() = settings.getBool(ESetting.VideoEnabled) && settings.getBool(ESetting.FeatureVideo)

    fun isCollabCall(): Boolean {
        // Without collaboration available no call counts as a collab call, even if its ID matches
        // a conference.
        if (!getCollaborationController().isCollabAvailable) {
            return false
        }
        val call = activeCall
        return call != null && getCollaborationController().isConferenceCall(call.getCallId())
    }

    fun isCollabChatAvailable(): Boolean {
        return isCollabCall() && getCollaborationController().conferenceChatInfo != null
    }

    fun isSelfInConference(): Boolean {
        val self: VccsConference.ParticipantStatus? = ParticipantManager.getSelf()
        // A call status of 0 from the participant record counts as being in the conference; a
        // missing self record means not in it.
        return isCollabCall() && self != null && self.getCallStatus() == 0
    }

    private class DrawableAndContentDescription {
        var drawable: Drawable? = null
        var contentDescription: String? = null
    }
}
