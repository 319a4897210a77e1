package com.lanvino.voip.ui.call.presenters

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.collection.SparseArrayCompat
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.screens.CallScreenAvatar
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

abstract class AbstractCallPresenter(context: Context) : AbstractPresenter(context) {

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

    private var mContacts: SparseArrayCompat<Contact?>? = SparseArrayCompat()
    private var mContactOperations: SparseArrayCompat<Disposable>? = SparseArrayCompat()
    private var mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST
    private var lastIsVideo = false
    private var mLastWasCollab = false
    private var lastActiveCallId = -1

    protected fun updatePhoto(call: CallInfo) {
        val result = getCallContact(call)
        if (result == null) {
            firePresenterEvent(Events.CONTACT_PHOTO_LOADED)
            return
        }
        firePresenterEvent(Events.CONTACT_PHOTO_LOADED)
        updateAllViewProperties(true)
    }

    protected fun cancelContactUpdates(callId: Int) {
        // Works for an id with no pending lookup too: the missing entry is passed to dispose and
        // the remove does nothing.
        dispose(mContactOperations!![callId])
        mContactOperations!!.remove(callId)
    }

    protected fun cancelAllContactUpdates() {
        for (i in 0 until mContactOperations!!.size()) {
            dispose(mContactOperations!!.valueAt(i))
        }
        // The sparse array is cleared only after every stored disposable has been disposed, so no
        // running lookup is left without a handle.
        mContactOperations!!.clear()
    }

    protected fun updateContact(call: CallInfo) {
        // Any lookup still running for this call is disposed first, and its cached contact
        // dropped, so a slower older result can never overwrite the newer one or be shown while
        // the new lookup is pending.
        cancelContactUpdates(call.getCallId())
        mContacts!!.remove(call.getCallId())
        val disposable =
            Maybe.fromCallable<Contact?> {
                // The lookup runs on the io scheduler and the result is handled on the main
                // thread, so both contact searches may block without stalling the UI.
                var result = BriaGraph.findContactByDeviceId(call.getSearchData())

                // not found by deviceId - try fetching by phone number
                if (result?.getResult() != FindContactResult.Result.FOUND) {
                    result = BriaGraph.findContactByNumberAndName(call.getSearchData(), call.getRemoteDisplayName())
                }
                // A search that finds nothing yields a null value, which completes the Maybe
                // empty, so the success consumer does not run and no entry is stored for the call.
                result?.legacyContactResult
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { contact: Contact? ->
                    if (call.getState() === CallInfo.ECallState.ENDED) {
                        mContacts!!.put(call.getCallId(), null)
                    } else {
                        mContacts!!.put(call.getCallId(), contact)
                    }
                    updateViewProperties(R.id.call_screen_answer_view)
                    updateViewProperties(R.id.call_screen_incoming_display_name)
                    updateViewProperties(R.id.call_screen_incoming_popup_message)
                    updateViewProperties(R.id.call_activity_drawer)
                    updateViewProperties(R.id.call_activity_minibar)
                    updateViewProperties(R.id.call_activity_minibar_im_container)
                    updateViewProperties(R.id.call_screen_display_name)
                    updateViewProperties(R.id.call_screen_contact_button)
                    // The individual view updates are collected first and published together in
                    // one event, so the views redraw once per lookup.
                    fireAllViewPropertiesUpdated()
                    updatePhoto(call)
                }, Consumer { throwable: Throwable -> Log.e("AbstractCallPresenter", "Contact update error", throwable) })
        // The disposable is kept under the call id so cancelContactUpdates and
        // cancelAllContactUpdates can stop the lookup before its result reaches the UI.
        mContactOperations!!.put(call.getCallId(), disposable)
    }

    protected fun getCallAvatar(context: Context, call: CallInfo?): CallScreenAvatar {
        // Conferences never show a contact picture; they fall through to the default drawable.
        if (call != null && !getCallsApi().isConference) {
            val callContact = mContacts!![call.getCallId()]
            if (callContact != null) {
                val avatar = callContact.getAvatarObj()
                // The contact picture is shown only for a live call and only when the ContactImage
                // setting is on; otherwise the default drawable is used.
                if (avatar !== Avatar.None && call.getState() !== CallInfo.ECallState.ENDED &&
                    getSettings().getBool(ESetting.ContactImage)
                ) {
                    if (avatar is Avatar.Uri) {
                        return CallScreenAvatar.Uri((avatar as Avatar.Uri).getUri())
                    } else {
                        // Any avatar that is neither None nor Uri is taken to be a Bitmap.
                        return CallScreenAvatar.Bitmap((avatar as Avatar.Bitmap).getBitmap())
                    }
                }
            }
        }
        // Tablets use a different default drawable than phones.
        return if (AndroidUtils.Screen.isTablet(context)) {
            CallScreenAvatar.ResourceDrawable(R.drawable.default_avatar)
        } else {
            CallScreenAvatar.ResourceDrawable(R.drawable.company_avatar)
        }
    }

    protected fun getCallContact(call: CallInfo?): Contact? {
        // With caller-id matching off, every caller is treated as having no contact, even when a
        // lookup has cached one.
        val callerIdContactMatching = BriaGraph.settings.getBool(ESetting.CallerIdContactsMatching)
        return if (call != null && callerIdContactMatching) mContacts!![call.getCallId()] else null
    }

    protected fun getCallDisplayName(call: CallInfo?): String? {
        val conference = getCollaborationController().getMonitoredConference()
        // A VCCS collaboration call shows the conference title, falling back to the remote display
        // string when no details are loaded yet.
        if ((null != call && call.isVccsCall) && isCollabCall() && null != conference) {
            val details = conference.getDetails()
            if (null != details) {
                return details.getTitle()
            } else {
                return call.getRemoteDisplayString()
            }
        } else if (isCollabConnectionAvailable() && (null == call || call.isConference)) {
            return ""
        } else if (call == null || (getCallsApi().isConference && call.getState() !== CallInfo.ECallState.INCOMING)) {
            // During a local conference the name is left blank while the call runs; once the call
            // has ended, or when there is no call, the "call ended" text is shown.
            return if (call != null && call.getState() !== CallInfo.ECallState.ENDED) "" else getString(
                R.string.tCallEndedH1
            )
        } else {
            // Normal path
            var callerName: String? = null
            val callerContact = getCallContact(call)
            if (callerContact != null) {
                callerName = callerContact.getDisplayName()
            }
            // A contact name made only of whitespace counts as missing, so the caller's own
            // display string or number is shown instead.
            if (callerName == null || callerName.trim { it <= ' ' }.isEmpty()) {
                return if (getSettings().getBool(ESetting.ShowNumberInNotification)) {
                    var displayNumber = SipAddressUtils.unSipify(call.getRemoteUri())
                    if (!getSettings().getBool(ESetting.ShowUriDomain)) {
                        displayNumber = SipAddressUtils.removeDomain(displayNumber)
                    }
                    "$displayNumber ${call.getRemoteDisplayString()}"
                } else {
                    call.getRemoteDisplayString()
                }
            }
            return callerName
        }
    }

    protected fun getCallContactBundle(call: CallInfo?): Bundle? {
        if (call != null && !getCallsApi().isConference) {
            val item = getCallContact(call) ?: return null
            val args = Bundle()
            when (item.getType()) {
                Contact.Type.BUDDY -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.BUDDIES
                    )
                    // The same BUDDIES filter covers both XMPP and SIP buddies; CONTACT_SUB_TYPE
                    // tells them apart.
                    args.putString("CONTACT_SUB_TYPE", "XMPP")
                    args.putString("KEY_BUDDY_ID", item.getBuddyKey())
                }
                Contact.Type.GENBAND_FRIEND -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.FRIENDS
                    )
                    args.putString("FRIEND_KEY", item.getFriendKey())
                }
                Contact.Type.LOCAL_AND_BUDDY -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.BUDDIES
                    )
                    args.putString("CONTACT_ID", item.getId())
                    args.putString("CONTACT_SUB_TYPE", "SIP")
                    args.putString("KEY_BUDDY_ID", item.getBuddyKey())
                }
                else -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.CONTACTS
                    )
                    args.putString("CONTACT_ID", item.getId())
                }
            }
            return args
        }
        return null
    }

    private fun getInCallChatBundle(call: CallInfo?): Bundle? {
        // The bundle is built before any checks but returned only when a matching buddy is found;
        // every other case returns null.
        val args = Bundle()
        if (call != null && !getCallsApi().isConference) {
            val item = getCallContact(call) ?: return null
            when (item.getType()) {
                Contact.Type.BUDDY -> {
                    args.putInt(
                        "CONVERSATION_TYPE",
                        ChatType.XMPP.getTypeId()
                    )
                    val list = ArrayList<String>()
                    // Assumes BUDDY and LOCAL_AND_BUDDY contacts always carry a buddy key; a null
                    // key throws here.
                    val buddyByNewKey = BriaGraph.buddies.getBuddyByNewKey(item.getBuddyKey()!!)
                    if (buddyByNewKey != null) {
                        list.add(BuddyKeyUtils.getNewBuddyKey(buddyByNewKey))
                        args.putStringArrayList("BUDDY_IDS", list)
                        return args
                    }
                }
                Contact.Type.LOCAL_AND_BUDDY -> {
                    args.putInt(
                        "CONVERSATION_TYPE",
                        ChatType.SIP.getTypeId()
                    )
                    val list = ArrayList<String>()
                    val buddyByNewKey = BriaGraph.buddies.getBuddyByNewKey(item.getBuddyKey()!!)
                    if (buddyByNewKey != null) {
                        list.add(BuddyKeyUtils.getNewBuddyKey(buddyByNewKey))
                        args.putStringArrayList("BUDDY_IDS", list)
                        return args
                    }
                }
                else -> {
                }
            }
        }
        return null
    }

    protected fun isCallContactBuddy(call: CallInfo?): Boolean {
        if (null != call) {
            // This searches synchronously on the calling thread and does not use the contacts
            // cached by updateContact.
            val result =
                BriaGraph.findContactByNumberAndName(call.getSearchData(), call.getRemoteDisplayName())
            result?.legacyContactResult?.let {
                return it.isBuddy()
            }
        }
        return false
    }

    fun getCallContactBundle(): Bundle? {
        return getCallContactBundle(getActiveCall())
    }

    fun getInCallChatBundle(): Bundle? {
        getIncomingCall()?.let { incoming ->
            if (!incoming.isVccsCall) {
                return getInCallChatBundle(incoming)
            }
        }
        if (isCollabCall()) {
            val collabChatInfo = getCollaborationController().getConferenceChatInfo()
            collabChatInfo?.let {
                return it.toBundle()
            }
            return null
        } else {
            return getInCallChatBundle(getActiveCall())
        }
    }

    open fun onActiveCallChanged(newActiveCall: CallInfo) {
        debug("Active call changed: $newActiveCall")
        // The id and video flag are stored before the view refresh, so the properties it computes
        // see the new active call.
        lastActiveCallId = newActiveCall.getCallId()
        lastIsVideo = newActiveCall.isVideo
        updateAllViewProperties(true)
        updateContact(newActiveCall)
        // The remote video surface is destroyed only when the previous active call was not a
        // collaboration call; mLastWasCollab is updated last, so this check uses the earlier call.
        if (!mLastWasCollab) {
            getVideoController().destroyRemoteVideoSurface()
        }
        fireOnViewPropertiesUpdated(R.id.remote_video_surface)

        mLastWasCollab = getCollaborationController().isConferenceCall(lastActiveCallId)
    }

    open fun onCallUpdated(call: CallInfo) {
        debug("Call updated: $call")

        // Video counts as live only for an active, unheld, non-conference call with video enabled
        // globally and on the call.
        lastIsVideo = (call.getState() == CallInfo.ECallState.ACTIVE) &&
                (!call.isLocalHold()) &&
                (!call.isRemoteHold()) &&
                (!call.isConference) &&
                (getCallsApi().isVideoEnabled()) &&
                (call.isVideo)

        // When a collaboration call carries screenshare but no video, tablets maximise the
        // screenshare preview over remote video; phones just make sure the screenshare preview is
        // showing.
        if (isCollabCall() && !call.isVideo && getCollaborationController().isScreenshareActive()) {
            val screenSharePreviewVisible = AndroidUtils.Screen.isTablet(context)
            if (screenSharePreviewVisible) {
                val remoteVideoViewState = getViewProperties(MediaPreview.VIDEO_REMOTE.getPreviewContainerId())
                remoteVideoViewState.setMaximized(false)
                val screenShareViewState = getViewProperties(MediaPreview.SCREENSHARE.getPreviewContainerId())
                screenShareViewState.setMaximized(true)
                getSettings().set(ESetting.ScreenSharePreviewVisible, true)
            } else {
                if (!isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                    toggleMediaPreviewVisibility(MediaPreview.SCREENSHARE)
                }
            }
        }

        notifyVccsMuteStateChanged(false)

        if (shouldShowCollabCallStatus()) {
            val conference = getCollaborationController().getMonitoredConference()
            // A guest in a moderated lobby goes back to waiting for the host on every call update.
            if (null != conference && conference.isGuestAccess()) {
                mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST
            }
        }

        updateContact(call)
        updateAllViewProperties(true)

        if (shouldShowDtmf(call) && !call.isLocalHold()) {
            firePresenterEvent(Events.REQUEST_DTMF)
        }
        if (isVideoRejected(call)) {
            firePresenterEvent(Events.NOTIFICATION, getString(R.string.tVideoNotAvailable))
        }
        if (call.getState() == CallInfo.ECallState.ACTIVE) {
            firePresenterEvent(Events.CALL_ACCEPTED)
        }
        if (call.isRemoteHold()) {
            firePresenterEvent(Events.REMOTE_HELD)
        }
    }

    open fun onNewCall(newCall: CallInfo, first: Boolean) {
        updateContact(newCall)

        if (shouldShowCollabCallStatus()) {
            mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST
        }

        updateAllViewProperties(true)

        if (newCall.getState() == CallInfo.ECallState.INCOMING) {
            debug("Incoming call (" + (if (!first) "not " else "") + "first): " + newCall)

        } else if (newCall.getState() == CallInfo.ECallState.OUTGOING) {
            debug("Outgoing call (" + (if (!first) "not " else "") + "first): " + newCall)
            // An outgoing call placed while another call is still ringing in is reported so the UI
            // can handle the overlap.
            if (!first && getIncomingCall() != null) {
                firePresenterEvent(Events.OVERLAPPING_OUTGOING_CALL)
            }
        }
    }

    /**
     * True only for a guest in a moderated conference that is not yet live, where neither this
     * user nor anyone else is a moderator.
     */
    private fun shouldShowCollabCallStatus(): Boolean {
        val isCollabAvailable = getCollaborationController().isCollabAvailable()
        val isGuestLobby = if (isCollabAvailable) {
            val conference = getCollaborationController().getMonitoredConference()
            (conference != null &&
                    (getCollaborationController().hasConferenceCall()) &&
                    (!getCollaborationController().isConferenceLive()) &&
                    (conference.getIsModerated()) &&
                    (!conference.isHost) &&
                    (!ParticipantManager.getHasModerators()))
        } else {
            false
        }
        return isGuestLobby
    }
}
