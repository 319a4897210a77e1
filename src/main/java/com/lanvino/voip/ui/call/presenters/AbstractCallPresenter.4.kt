package com.lanvino.voip.ui.call.presenters

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import androidx.annotation.IdRes
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.util.Pair
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.MuteRoulette
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ESipTransportType
import com.lanvino.common.observers.EMediaStatus
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ViewProperties
import io.reactivex.Observable

/**
 * Base class for the representation logic of the call screens.
 */
abstract class AbstractCallPresenter : AbstractPresenter() {

    // Presenter events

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

    private class DrawableAndContentDescription {
        var drawable: Drawable? = null
        var contentDescription: String? = null
    }

    private var mVccsMuteInfo: MuteRoulette.MuteInfo? = null
    private var mVccsParticipantsCountDelta: Pair<Int, Int>? = null
    private var mCollabCallStatus: CollabCallStatus? = null

    // View properties

    /**
     * Main method to update visibility, enable status, check status, text and other properties of some subview, depending on active call and other system/internal states.
     */
    protected open fun updateViewProperties(@IdRes viewId: Int) {
        val viewProperties = getViewProperties(viewId)
        val activeCall = getActiveCall()
        // Artificial view entries are never driven by call state, so they keep whatever properties
        // they already hold.
        if (viewProperties.isArtificial) return
        when (viewId) {
            R.id.merge_call_button -> {
                if (settings.getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE)
                } else {
                    var activeCount = 0
                    for (c in callsApi.calls) {
                        if (c.state === CallInfo.ECallState.ACTIVE) activeCount++
                    }
                    // Merging is offered only with at least two ACTIVE calls that are not already
                    // a conference.
                    viewProperties.setVisibility(if (activeCount > 1 && !callsApi.isConference) View.VISIBLE else View.GONE)
                }
            }
            R.id.add_call_button -> {
                var activeCount = 0
                for (c in callsApi.calls) {
                    if (c.state === CallInfo.ECallState.ACTIVE) activeCount++
                }
                val activeCallIsActive = activeCall?.state === CallInfo.ECallState.ACTIVE
                val featureEnabled = !settings.getBool(ESetting.FeatureHideAddCallButton)
                if (!settings.getBool(ESetting.FeatureEnableFermax)) {
                    var allowToAddCall = featureEnabled && !callsApi.isConference
                    val monitoredConference =
                        collaborationController.getMonitoredConference()
                    if (monitoredConference != null) {
                        allowToAddCall = allowToAddCall && !monitoredConference.isGuestAccess
                    }
                    // Hidden once more than one call is ACTIVE, in a conference, when the feature
                    // is hidden by setting, or for guest access to a monitored conference.
                    viewProperties.setVisibility(if (activeCount > 1 || !allowToAddCall) View.GONE else View.VISIBLE)
                } else {
                    viewProperties.setVisibility(View.GONE)
                }
                // Enabled state is set even when the button is hidden. It requires exactly one
                // ACTIVE call, and that call must be the active call.
                viewProperties.setEnabled(activeCount == 1 && activeCallIsActive)
            }
            R.id.split_call_button -> {
                if (settings.getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE)
                } else {
                    viewProperties.setVisibility(if (activeCall != null && callsApi.isConference) View.VISIBLE else View.GONE)
                }
            }
            R.id.button_hold -> {
                val isLocalHolded = activeCall?.let {
                    if (!callsApi.isConference) {
                        it.isLocalHold
                    } else {
                        val calls = callsApi.calls
                        // In a conference the button reads as held only when both of the first two
                        // calls are on local hold. This assumes callsApi.calls holds at least two
                        // entries whenever isConference is true.
                        if (calls[0].isLocalHold) calls[1].isLocalHold else false
                    }
                } == true
                viewProperties.setChecked(isLocalHolded)
                // Hold is disabled while a native call is in progress, even for an ACTIVE VoIP
                // call.
                viewProperties.setEnabled(activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE
                        && (!phoneCtrl.isNativeCallInProgress)
                )
            }
            R.id.button_mute, R.id.button_video_mute -> {
                val isCallEstablished = activeCall != null
                        && (activeCall.state === CallInfo.ECallState.OUTGOING
                        || activeCall.state === CallInfo.ECallState.ACTIVE)
                // The mute state is shown as checked even while the button is disabled.
                viewProperties.setEnabled(isCallEstablished && isMicChangeAllowed)
                viewProperties.setChecked(isMicMuted)
                viewProperties.setVisibility(if (isCollabCall) View.GONE else View.VISIBLE)
            }
            R.id.button_mute_vccs_container, R.id.button_video_mute_vccs_container -> {
                val isCallEstablished = activeCall != null
                        && (activeCall.state === CallInfo.ECallState.OUTGOING
                        || activeCall.state === CallInfo.ECallState.ACTIVE)
                viewProperties.setEnabled(isCallEstablished && isMicChangeAllowed)
                // Visible only for collab calls, and then unless screenshare is active, its
                // preview is shown and zoom is on all at once.
                viewProperties.setVisibility(if (isCollabCall && (!(isCollabCall
                            && collaborationController.isScreenshareActive()
                            && isMediaPreviewVisible(MediaPreview.SCREENSHARE))
                            || !screenshareZoomActive)) View.VISIBLE else View.GONE)
            }
            R.id.button_mute_vccs_icon, R.id.button_video_mute_vccs_icon -> {
                val muteInfo = mVccsMuteInfo
                muteInfo?.let { viewProperties.setImageInstance(muteInfo.muteIcon) }
            }
            R.id.button_mute_vccs_overlay, R.id.button_video_mute_vccs_overlay -> {
                val muteInfo = mVccsMuteInfo
                muteInfo?.let { viewProperties.setImageInstance(muteInfo.overlayIcon) }
            }
            R.id.activity_vccs_minibar_part_added, R.id.activity_vccs_minibar_part_removed -> {
                val minibarAdded = viewId == R.id.activity_vccs_minibar_part_added
                // Requires mVccsParticipantsCountDelta to be set before either minibar id is
                // updated. first holds the count of added participants and second the count of
                // removed ones.
                val partsCountDelta = if (minibarAdded) mVccsParticipantsCountDelta!!.first!! else mVccsParticipantsCountDelta!!.second!!
                if (partsCountDelta <= 0) {
                    viewProperties.setText("")
                    viewProperties.setVisibility(View.GONE)
                } else {
                    val sign = if (minibarAdded) "+" else "-"
                    // Counts of 10 or more collapse to "9" followed by the sign. For example, 3
                    // added shows "+3", while 12 added shows "9+" and 12 removed shows "9-".
                    viewProperties.setText((if (partsCountDelta >= 10) 9.toString() + sign else sign + partsCountDelta))
                    viewProperties.setVisibility(View.VISIBLE)
                    // The event fires only when a badge with a positive count is shown. A zero or
                    // negative delta clears the text and hides the badge without any notification.
                    firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED)
                }
            }
            R.id.activity_vccs_minibar_part_recording -> {
                viewProperties.setChecked(isCollabCall
                        && (ParticipantManager.isAnyRecording()
                        || isNetworkRecording && !isCurrentUserModerator))
                viewProperties.setVisibility(if (viewProperties.isChecked) View.VISIBLE else View.GONE)
            }
            R.id.activity_vccs_minibar_part_recording_icon_outer -> {
                viewProperties.setChecked(isCollabCall && isNetworkRecording && !isCurrentUserModerator)
                viewProperties.setVisibility(if (viewProperties.isChecked) View.VISIBLE else View.GONE)
            }
            R.id.collab_overlay_container -> {
                // A non-VCCS active call hides the overlay and returns straight away, so none of
                // the collab status logic below runs.
                if (activeCall != null && !activeCall.isVccsCall) {
                    viewProperties.setVisibility(View.GONE)
                    return
                }
                val shouldBeVisible = isCollabConnectionAvailable || collaborationController.hasConferenceCall()
                if (shouldBeVisible) {
                    val statusClosed = mCollabCallStatus === CollabCallStatus.CLOSED
                            || mCollabCallStatus === CollabCallStatus.KICKED || mCollabCallStatus === CollabCallStatus.LOCKED
                            || mCollabCallStatus === CollabCallStatus.CONNECTION_FAILED
                    // && binds tighter than ||, so the overlay shows whenever the status is
                    // anything other than IN_CALL, including null, or when the status is a closed
                    // one.
                    val visible = shouldBeVisible && mCollabCallStatus !== CollabCallStatus.IN_CALL || statusClosed
                    viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
                } else if (collaborationController.shouldKeepCollabOverlayScreen()) {
                    // This writes mCollabCallStatus as a side effect. The status icon, title and
                    // subtitle ids read it with !!, so this container has to be updated before
                    // them, or the status must already be set.
                    mCollabCallStatus =
                        if (collaborationController.isParticipantKicked) CollabCallStatus.KICKED else CollabCallStatus.LOCKED
                    viewProperties.setVisibility(View.VISIBLE)
                }
            }
            R.id.collab_overlay_status_icon -> {
                // Requires mCollabCallStatus to be non-null when this id is updated; otherwise
                // this throws.
                viewProperties.setImageInstance(mCollabCallStatus!!.getIcon(context))
            }
            R.id.collab_overlay_status_title -> {
                viewProperties.setText(mCollabCallStatus!!.getTitle(context))
            }
            R.id.collab_overlay_status_subtitle -> {
                viewProperties.setText(mCollabCallStatus!!.getSubtitle(context))
            }
            R.id.overlay_speaker_muted -> {
                // Visible whenever the speaker is muted; the call status does not change the
                // result.
                val visible = phoneCtrl.isSpeakerMuted
                        || mCollabCallStatus !== CollabCallStatus.IN_CALL && phoneCtrl.isSpeakerMuted
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.speaker_muted -> {
                val visible = isCollabCall && phoneCtrl.isSpeakerphoneOn && phoneCtrl.isSpeakerMuted
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
                viewProperties.setContentDescription(getString(R.string.tDescriptionMuteSpeakerphone))
            }
            R.id.overlay_button_mute_vccs -> {
                viewProperties.setEnabled(true)
                viewProperties.setChecked(isMicMuted)
                viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL) View.VISIBLE else View.GONE)
            }
            R.id.overlay_output_button, R.id.output_button -> {
                if (viewId == R.id.output_button) {
                    viewProperties.setEnabled(activeCall != null
                            && (activeCall.state === CallInfo.ECallState.OUTGOING
                            || activeCall.state === CallInfo.ECallState.ACTIVE))
                }
                // Requires audioOutputIcon to be non-null for both output buttons; otherwise this
                // throws.
                val data = audioOutputIcon!!
                viewProperties.setImageInstance(data.drawable)
                viewProperties.setContentDescription(data.contentDescription)
                if (viewId == R.id.overlay_output_button) {
                    viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL) View.VISIBLE else View.GONE)
                }
            }
            R.id.overlay_button_speaker_mute -> {
                viewProperties.setEnabled(true)
                viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL) View.VISIBLE else View.GONE)
            }
            R.id.padlock_button -> {
                viewProperties.setEnabled(activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE)
                if (settings.getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.VISIBLE)
                } else {
                    viewProperties.setVisibility(View.GONE)
                }
            }
            R.id.menu_button, R.id.dtmf_button -> {
                if (viewId == R.id.menu_button) {
                    viewProperties.setEnabled(activeCall?.state === CallInfo.ECallState.ACTIVE)
                } else {
                    viewProperties.setEnabled(activeCall != null
                            && (activeCall.state === CallInfo.ECallState.ACTIVE
                            || activeCall.audioMediaStatus === EMediaStatus.ACTIVE)
                            && !activeCall.isRemoteHold
                            && (isCollabCall == false)
                    )
                    // INVISIBLE rather than GONE keeps the DTMF button's layout space during
                    // collab calls.
                    viewProperties.setVisibility(if (isCollabCall) View.INVISIBLE else View.VISIBLE)
                }
            }
            R.id.call_screen_account_bar -> {
                val account = activeCall?.accountId?.let { accounts.getAccount(it) }
                // With no active call or no matching account the name is empty, which hides the
                // bar.
                val accountName = account?.getStr(EAccountSetting.AccountName) ?: ""
                val isUserActive = activeCall?.state === CallInfo.ECallState.INCOMING
                        || activeCall?.state === CallInfo.ECallState.OUTGOING
                val hasMoreThenOneAccount = accounts.accounts.size > 1
                val accountNameNotEmpty = !TextUtils.isEmpty(accountName)
                // The bar shows only for incoming or outgoing calls on a device with more than one
                // account, and only if the account has a name.
                val shouldShowAccountBar =
                    hasMoreThenOneAccount && accountNameNotEmpty && isUserActive
                if (shouldShowAccountBar) {
                    viewProperties.setVisibility(View.VISIBLE)
                    viewProperties.setText(accountName)
                } else {
                    viewProperties.setVisibility(View.GONE)
                }
            }
            R.id.call_control_panel_layout -> {
                // On tablets only an incoming active call hides the panel; collab state is not
                // checked.
                if (AndroidUtils.Screen.isTablet(context)) {
                    viewProperties.setVisibility(if (activeCall != null && activeCall.state === CallInfo.ECallState.INCOMING) View.GONE else View.VISIBLE)
                } else {
                    if (activeCall != null && !activeCall.isVccsCall) {
                        viewProperties.setVisibility(if (activeCall.state === CallInfo.ECallState.INCOMING) View.GONE else View.VISIBLE)
                    } else {
                        if (isCollabConnectionAvailable && activeCall == null) {
                            viewProperties.setVisibility(View.GONE)
                        } else {
                            val iOnScreenshare = (isCollabCall
                                    && collaborationController.isScreenshareActive()
                                    && isMediaPreviewVisible(MediaPreview.SCREENSHARE))
                            // A null status also counts as not IN_CALL and hides the panel.
                            viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL || iOnScreenshare && screenshareZoomActive) View.GONE else View.VISIBLE)
                        }
                    }
                }
            }
            R.id.call_screen_voice_push_container -> {
                val isGenband = settings.getBool(ESetting.FeatureGenband)
                val hasAccounts = !accounts.accounts.isEmpty()
                // Only the first account's settings are checked, not the account of the active
                // call.
                val hasGenbandAccountPTCEnabled =
                    hasAccounts && (accounts.accounts[0] as Account)
                        .getBool(EAccountSetting.GenbandAccEnablePushToCell)
                val hasGenbandAccountMWIEnabled =
                    hasAccounts && (accounts.accounts[0] as Account)
                        .getBool(EAccountSetting.MwiSubscription)
                val isIncoming =
                    activeCall != null && activeCall.state === CallInfo.ECallState.INCOMING
                if (isGenband && hasGenbandAccountPTCEnabled && hasGenbandAccountMWIEnabled && isIncoming) {
                    viewProperties.setVisibility(View.VISIBLE)
                } else {
                    viewProperties.setVisibility(View.GONE)
                }
            }
            R.id.video_screen_hangup, R.id.call_screen_hangup -> {
                val shouldBeHiddenScreenShare = (isCollabCall
                        && collaborationController.isScreenshareActive()
                        && isMediaPreviewVisible(MediaPreview.SCREENSHARE)
                        && screenshareZoomActive)
                val isIncomingHiddenByScreenshare =
                    activeCall != null && activeCall.state === CallInfo.ECallState.INCOMING || shouldBeHiddenScreenShare
                viewProperties.setVisibility(if (isIncomingHiddenByScreenshare) View.GONE else View.VISIBLE)
                // Hangup stays enabled in every state except ENDED, including while it is hidden.
                viewProperties.setEnabled(activeCall != null && activeCall.state !== CallInfo.ECallState.ENDED)
            }
            R.id.call_screen_encrypted_img -> {
                val visible = activeCall != null
                        && activeCall.state !== CallInfo.ECallState.INCOMING
                        && activeCall.isAudioEncrypted
                if (visible) {
                    val context = context
                    val lockIcon =
                        context.resources.getDrawable(R.drawable.ic_security, null)
                    var isTLSEnabled = false
                    val isAccountPresent = accounts.getAccount(
                        activeCall!!.accountId
                    ) != null
                    if (isAccountPresent) {
                        val account = accounts.getAccount(activeCall.accountId)
                        // The lock tint tells TLS SIP transport apart from other transports; a
                        // missing account falls back to the no-TLS color.
                        isTLSEnabled =
                            account!!.getEnum<ESipTransportType>(
                                EAccountSetting.SipTransport,
                                ESipTransportType::class.java
                            ) === ESipTransportType.TLS
                    }
                    val tintColor = context.resources.getColor(
                        if (isTLSEnabled) R.color.encrypted_img else R.color.encrypted_img_no_tls,
                        null
                    )
                    // If the drawable cannot be loaded, the image keeps its previous instance but
                    // the view is still made visible.
                    if (lockIcon != null) {
                        DrawableCompat.setTint(lockIcon, tintColor)
                        viewProperties.setImageInstance(lockIcon)
                    }
                }
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_conf_participants -> {
                val visible = activeCall != null && callsApi.isConference
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
                if (activeCall != null && callsApi.isConference) {
                    val calls = callsApi.calls
                    viewProperties.setText(
                        getString(
                            R.string.tOneAndTwo,
                            calls[0].remoteDisplayName,
                            calls[1].remoteDisplayName
                        )
                    )
                }
            }
            R.id.call_screen_contact_button -> {
                val isConference = callsApi.isConference
                val contact = getCallContact(activeCall)
                val visible =   (activeCall != null 
                        && contact != null 
                        && contact.getType() !== Contact.Type.VOICE_MAIL 
                        && !isConference)
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_local_video_toggle -> {
                viewProperties.setEnabled(activeCall != null && activeCall.isVideo)
                viewProperties.setChecked(activeCall != null && activeCall.isVideo
                        && isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL))
                val shouldBeHiddenOnScreenshare = (isCollabCall
                        && collaborationController.isScreenshareActive()
                        && isMediaPreviewVisible(MediaPreview.SCREENSHARE)
                        && screenshareZoomActive)
                val isVisible = isVideoEnabled && canUseVideoOptions()
                        && !shouldBeHiddenOnScreenshare
                viewProperties.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_screenshare_toggle -> {
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.SCREENSHARE))
                viewProperties.setVisibility(if (isCollabCall
                        && collaborationController.isScreenshareActive()) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_remote_video_toggle -> {
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE))
                viewProperties.setVisibility(if (isCollabCall && canUseVideoOptions()
                    && isVideoActive
                ) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_send_video_toggle -> {
                viewProperties.setEnabled(canUseVideoOptions()
                        && shouldEnableVideoToggle(viewProperties.isEnabled))
                val shouldBeHiddenOnScreenshare = (isCollabCall
                        && collaborationController.isScreenshareActive()
                        && isMediaPreviewVisible(MediaPreview.SCREENSHARE)
                        && screenshareZoomActive)
                val isVisible = isVideoEnabled && !shouldBeHiddenOnScreenshare
                viewProperties.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
                viewProperties.setChecked(activeCall != null && activeCall.isVideo
                        && activeCall.isSendingVideo
                )
            }
            R.id.call_screen_top_bar_layout -> {
                if (!AndroidUtils.Screen.isTablet(context)) {
                    // && binds tighter than ||. The bar shows with any active call, or when there
                    // is neither a collab connection nor a kept overlay screen. On tablets this
                    // view is left untouched.
                    if (!isCollabConnectionAvailable
                        && !collaborationController.shouldKeepCollabOverlayScreen()
                        || activeCall != null
                    ) {
                        viewProperties.setVisibility(View.VISIBLE)
                    } else {
                        viewProperties.setVisibility(View.GONE)
                    }
                }
            }
            R.id.call_screen_display_name -> {
                var callDisplayName = getCallDisplayName(activeCall)
                // The exact literal "Anonymous" is replaced with the localized string. Other
                // spellings pass through unchanged.
                if (callDisplayName != null && callDisplayName == "Anonymous") {
                    callDisplayName = getString(R.string.tAnonymous)
                }
                // The trim removes every character up to and including a space, control characters
                // too. A name that is blank after trimming hides the view and clears its text.
                if (callDisplayName != null && callDisplayName.trim { it <= ' ' }.isNotEmpty()) {
                    viewProperties.setText(callDisplayName.trim { it <= ' ' })
                    viewProperties.setVisibility(View.VISIBLE)
                } else {
                    viewProperties.setText("")
                    viewProperties.setVisibility(View.GONE)
                }
            }
            R.id.call_screen_camera_front_back -> {
                val incomingScreenshare = (isCollabCall
                        && collaborationController.isScreenshareActive()
                        && isMediaPreviewVisible(MediaPreview.SCREENSHARE)
                        && screenshareZoomActive)
                val hidden = !isVideoEnabled || incomingScreenshare
                viewProperties.setVisibility(if (hidden) View.GONE else View.VISIBLE)
                viewProperties.setEnabled(canUseVideoOptions()
                        && activeCall != null
                        && activeCall.isVideo
                        && videoController.isSwapCapturingDeviceSupported
                )
            }
            R.id.call_screen_waiting_video_bar -> {
                val visible = activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE
                        && activeCall.isVideo && activeCall.isReceivingVideo == false
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_not_sending_video_bar -> {
                val visible = activeCall != null && activeCall.isVideo == true
                        && activeCall.isSendingVideo == false
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_call_quality_text -> {
                // When quality is not shown, the text, color and icon keep their last values; only
                // the layout is hidden.
                if (shouldShowCallQuality()) {
                    viewProperties.setText(callQualityText)
                    viewProperties.setTextColor(callQualityTextColor)
                }
            }
            R.id.call_screen_call_quality_icon -> {
                if (shouldShowCallQuality()) {
                    viewProperties.setImageResource(this.callQualityIcon)
                }
            }
            R.id.call_screen_call_quality_layout -> {
                viewProperties.setVisibility(if (shouldShowCallQuality()) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_call_state -> {
                viewProperties.setText(callStateDisplay)
                viewProperties.setVisibility(if (activeCall != null) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_timer -> viewProperties.setText(callTime)
            R.id.call_screen_swap -> {
                // blockingGet counts synchronously on the calling thread. The rule is the same as
                // for the merge button: at least two ACTIVE calls that are not a conference.
                val activeCount = Observable.fromIterable(callsApi.calls)
                    .filter { it.state === CallInfo.ECallState.ACTIVE }.count().blockingGet()
                viewProperties.setVisibility(if (activeCount > 1 && !callsApi.isConference) View.VISIBLE else View.GONE)
            }
            R.id.local_video_surface, R.id.video_screen_local_container -> {
                val isLocalViewVisible = isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL)
                // A null active call or a non-video call hides the local preview.
                val isCallIncomingOrVideoGone = activeCall == null || activeCall.isVideo == false
                val noVideoAllowed = !canUseVideoOptions()
                val shouldBeHidden = noVideoAllowed || isCallIncomingOrVideoGone || !isLocalViewVisible
                viewProperties.setVisibility(if (shouldBeHidden) View.GONE else View.VISIBLE)
            }
            R.id.remote_video_surface -> {
                // Outside collab calls the remote view counts as visible; only collab calls use
                // the preview toggle.
                val isRemoteViewCountedAsVisible =
                    !isCollabCall || isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)
                val rejectVideoIncoming = activeCall == null || activeCall.isReceivingVideo == false
                val noVideoAllowed = !canUseVideoOptions()
                val shouldBeHidden = isRemoteViewCountedAsVisible == false || rejectVideoIncoming || noVideoAllowed
                viewProperties.setVisibility(if (shouldBeHidden) View.GONE else View.VISIBLE)
            }
            R.id.call_screen_remote_video_container -> {
                val visible = canUseVideoOptions() && activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE
                        && activeCall.isVideo && activeCall.isReceivingVideo
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.video_screen_screenshare -> {
                val shouldBeVisible =
                    isMediaPreviewVisible(MediaPreview.SCREENSHARE) && collaborationController.isScreenshareActive == true && isCollabCall
                viewProperties.setVisibility(if (shouldBeVisible) View.VISIBLE else View.GONE)
                // The URL is set even when the view is hidden.
                viewProperties.setURL(collaborationController.getScreenshareUrl())
            }
            R.id.video_screen_screenshare_container -> {
                val shouldBeVisible =
                    isMediaPreviewVisible(MediaPreview.SCREENSHARE) && collaborationController.isScreenshareActive == true && isCollabCall
                viewProperties.setVisibility(if (shouldBeVisible) View.VISIBLE else View.GONE)
            }
            // This view is always hidden, whatever the call state.
            R.id.video_screen_tap_to_send_video -> viewProperties.setVisibility(View.GONE)
        }
    } // updateViewProperties

}
