package com.lanvino.voip.ui.call.presenters

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.SurfaceView
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.collection.SparseArrayCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.types.EAccountType
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.collaboration.utils.MuteRoulette
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.CallQuality
import com.lanvino.common.controller.phone.CallQualityObservable
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.branding.ESipTransportType
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.video.IVideoCtrlObserver
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationInCall
import com.lanvino.common.observers.EMediaStatus
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.EAudioOutput
import com.lanvino.voip.ui.call.helpers.ViewProperties
import com.lanvino.voip.ui.call.screens.CallScreenAvatar
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesPresenter
import io.reactivex.BackpressureStrategy
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Base presenter for call screens.
 */
/**
 * Base class for the representation logic of the call screens.
 */
abstract class AbstractCallPresenter : AbstractPresenter() {

    /**
     * Contact found by updateContact for each call id, read by getCallContact and getCallAvatar;
     * null is stored for a call that had ended by the time its lookup returned. onCreate replaces
     * this with a fresh array and onDestroy clears it.
     */
    private var mContacts: SparseArrayCompat<Contact?>? = SparseArrayCompat()
    /**
     * Registered ViewProperties by view id, filled once by initializeViewProperties; only ids
     * present here are ever recomputed or reported (see getViewProperties). Because it is a
     * ConcurrentHashMap, iterating it while an entry is added does not throw.
     */
    private val mViewPropertiesMap: MutableMap<Int, ViewProperties> = ConcurrentHashMap()
    /**
     * Pending contact lookups keyed by call id, so a newer lookup for the same call, or the end of
     * that call, can dispose the older one; null until onCreate.
     */
    private var mContactOperations: SparseArrayCompat<Disposable>? = null
    /**
     * Pending invite-link request from copyVccsLink, disposed before a new request starts.
     */
    private var mInviteDisposable: Disposable? = null
    /**
     * Main-thread handler that runs the one-second repeater; stopIntervalTimer drops every
     * callback posted on it.
     */
    private val mLocalTimerLoop = Handler(Looper.getMainLooper())
    // last status, which effected UI
    private var mCollabCallStatus: CollabCallStatus? = null
    /**
     * Calls API taken from the phone controller in onCreate; getCallsApi dereferences it with !!,
     * so nothing may reach it before onCreate.
     */
    private var mCallsApi: CallsApiImpl? = null
    /**
     * Video flag of the last active call, written in onCreate and onActiveCallChanged, and
     * recomputed in onCallUpdated by a stricter check that also requires ACTIVE state, no hold and
     * no conference.
     */
    private var lastIsVideo: Boolean = false

    /**
     * Built in onCreate with the mute drawables and colors; turns mic mute, network mute and mute
     * lock into the icons and actions held in mVccsMuteInfo.
     */
    private var mMuteRoulette: MuteRoulette? = null
    /**
     * Latest mute roulette result; the vccs mute icon and overlay ids show its drawables and stay
     * unchanged while it is null.
     */
    private var mVccsMuteInfo: MuteRoulette.MuteInfo? = null

    /**
     * Subscription to call quality changes, disposed in onDestroy.
     */
    private var mCallQualityDisposable: Disposable? = null
    /**
     * Whether the previously active call was a conference call; onActiveCallChanged destroys the
     * remote video surface only when this is false.
     */
    private var mLastWasCollab: Boolean = false
    /**
     * Backing field for screenshareZoomActive; while true, with an active and visible screenshare
     * in a collab call, the hangup buttons, control panel, camera switch and video toggles hide.
     */
    private var mScreenShareZoomActive: Boolean = false
    /**
     * Runnable that reposts itself every mRepeatInterval ms; null while the timer is stopped.
     */
    private var mRepeater: Runnable? = null

    /**
     * Timer period in milliseconds.
     */
    private val mRepeatInterval = 1000

    /**
     * Call id of the last active call, -1 until one is seen; used to decide mLastWasCollab.
     */
    private var lastActiveCallId = -1

    /**
     * Unseen participant changes as (added, removed); drives the +n and -n minibar badges, starts
     * at (0, 0) and is reset to that by markParticipantChangesSeen.
     */
    private var mVccsParticipantsCountDelta = Pair.create(0, 0)

    /*
     * CollabController listener
     */
    private val mCollabListener: ICollaborationObserver = object : CollabObserverAdapter() {
        // Collaboration callbacks follow; each one updates mCollabCallStatus or the affected view
        // ids and reports them. Here reason is a string resource id, passed on as the text of a
        // NOTIFICATION event.
        override fun onCollabError(reason: Int) {
            firePresenterEvent(Events.NOTIFICATION, getString(reason))
        }

        // A connection change only affects the status overlay, so just its four ids are recomputed
        // and reported.
        override fun onVccsConnectionChanged(connectionAvailable: Boolean) {
            updateViewProperties(R.id.collab_overlay_container)
            updateViewProperties(R.id.collab_overlay_status_icon)
            updateViewProperties(R.id.collab_overlay_status_title)
            updateViewProperties(R.id.collab_overlay_status_subtitle)
            fireOnViewPropertiesUpdated(R.id.collab_overlay_container, R.id.collab_overlay_status_icon, R.id.collab_overlay_status_title, R.id.collab_overlay_status_subtitle)
        }

        override fun onConferenceChanged(conference: SimpleVccsConference) {
            // Updates that arrive without conference details change nothing here.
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
            fireOnViewPropertiesUpdated(R.id.call_screen_display_name, R.id.call_screen_incoming_display_name, R.id.activity_vccs_minibar_part_recording, R.id.activity_vccs_minibar_part_recording_icon_outer, R.id.video_screen_toolbar, R.id.video_screen_vccs_toolbar_container, R.id.collab_toolbar_chat, R.id.collab_toolbar_participants, R.id.collab_toolbar_lock_conference, R.id.collab_toolbar_unlock_conference)
            // Mute lock is read from the details, so the roulette state is recomputed and its
            // views refreshed after a conference change.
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

            // ParticipantManager.removeParticipant runs on all three lists before their sizes are
            // read below; only its result for updated is kept as selfUpdated, which stays false
            // when self is unknown.
            val self = ParticipantManager.getSelf()
            val hasChanges = added.isNotEmpty() || removed.isNotEmpty() || updated.isNotEmpty()
            var selfUpdated = false
            if (self != null) {
                ParticipantManager.removeParticipant(self, added)
                ParticipantManager.removeParticipant(self, removed)
                selfUpdated = ParticipantManager.removeParticipant(self, updated)
            }
            // The recording and toolbar groups are refreshed only when selfUpdated is true and at
            // least one list had entries.
            if (hasChanges && selfUpdated) {
                updateRecordingViewProperties()
                updateCollabToolbarProperties()
            }
            // New changes add onto the unseen counts; e.g. with (2, 1) pending, 1 added and 0
            // removed gives (3, 1). A null half of the pair counts as 0. An update that touches
            // only other participants leaves the counts alone.
            if (added.isNotEmpty() || removed.isNotEmpty() || selfUpdated) {
                val incSelf = if (mVccsParticipantsCountDelta.first == null) 0 else mVccsParticipantsCountDelta.first!!
                val decSelf = if (mVccsParticipantsCountDelta.second == null) 0 else mVccsParticipantsCountDelta.second!!
                setVccsParticipantIndicators(incSelf + added.size, decSelf + removed.size)
            }
        }

        // A full list replaces the unseen counts rather than adding to them: every received
        // participant counts as added and removed goes back to 0, so 5 participants give a +5
        // badge.
        override fun onNewParticipantList(participants: List<VccsConference.ParticipantStatus>) {
            notifyVccsMuteStateChanged(true)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording)
            updateViewProperties(R.id.activity_vccs_minibar_part_recording_icon_outer)
            updateViewProperties(R.id.call_screen_send_video_toggle)
            fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_recording, R.id.activity_vccs_minibar_part_recording_icon_outer, R.id.call_screen_send_video_toggle)

            val self = ParticipantManager.getSelf()
            val isNotEmpty = participants.isNotEmpty()
            val selfUpdated = if (self != null) ParticipantManager.removeParticipant(self, participants) else false
            if (isNotEmpty && selfUpdated) {
                updateRecordingViewProperties()
                updateCollabToolbarProperties()
            }
            setVccsParticipantIndicators(participants.size, 0)
        }

        // Marks the user as in the conference, which hides the status overlay and lets the phone
        // control panel show again.
        override fun onSelfJoinedConference() {
            super.onSelfJoinedConference()
            updateViewPropertiesAndNotify(R.id.call_activity_minibar)
            updateCollabToolbarProperties()
            updateRecordingViewProperties()
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar)
            mCollabCallStatus = CollabCallStatus.IN_CALL
            Log.d("AbstractCallPresenter", "onSelfJoinedConference: CollabCallStatus = IN_CALL")
            updateCollabStatusOverlayProperties()
            updateViewPropertiesAndNotify(R.id.call_control_panel_layout)
        }

        // Removal by the host keeps the overlay up with KICKED; onCollabKillActivity then leaves
        // the activity open.
        override fun onSelfKicked() {
            super.onSelfKicked()
            updateViewPropertiesAndNotify(R.id.call_activity_minibar)
            updateViewPropertiesAndNotify(R.id.video_screen_toolbar)
            mCollabCallStatus = CollabCallStatus.KICKED
            updateCollabStatusOverlayProperties()
        }

        // Shown as the CONNECTION_FAILED overlay; isCollabConnectionFailed reads this status.
        override fun onCollabConnectionFailed() {
            super.onCollabConnectionFailed()
            mCollabCallStatus = CollabCallStatus.CONNECTION_FAILED
            updateCollabStatusOverlayProperties()
        }

        // Network mute changes only affect the vccs mute roulette and its views.
        override fun onSelfNetworkMuteChanged() {
            notifyVccsMuteStateChanged(true)
        }

        // A started screenshare shows its preview unzoomed and maximized, and takes the maximized
        // slot from the remote video when that preview is visible. setMaximized on an unregistered
        // container id lands on an artificial object and is lost.
        override fun onScreenshareStarted(url: String) {
            settings.set(ESetting.ScreenSharePreviewVisible, true)
            screenshareZoomActive = false
            getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(true)
            updateScreenshareViewProperties()
            if (isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)) {
                getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(false)
                updateVideoViewProperties()
            }
        }

        // On stop the remote video takes the maximized slot back; if its preview was hidden,
        // toggleMediaPreviewVisibility flips that false setting so the remote preview shows
        // instead. Zoom-dependent views, the screenshare views and the overlay are then refreshed.
        override fun onScreenshareStopped() {
            settings.set(ESetting.ScreenSharePreviewVisible, false)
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

        // Chat availability changes the mute, drawer, minibar and toolbar rules;
        // COLLAB_CHAT_LOADED fires after those views are reported. onCreate also calls this
        // handler directly when chat is already available.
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

        // Network recording toggles the recording indicators and swaps the on/off toolbar entries.
        override fun onNetworkRecordingChanged(networkRecording: Boolean) {
            updateRecordingViewProperties()
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_off)
            updateViewPropertiesAndNotify(R.id.collab_toolbar_network_recording_on)
        }

        // A locked conference shows the LOCKED overlay, which onCollabKillActivity keeps on
        // screen.
        override fun onConferenceIsLocked() {
            mCollabCallStatus = CollabCallStatus.LOCKED
            updateCollabStatusOverlayProperties()
        }

        // The pin prompt overlay stays until onPinSubscriptionSuccess moves the status to
        // CONNECTING.
        override fun onPinRequired() {
            mCollabCallStatus = CollabCallStatus.PIN_REQUIRED
            updateCollabStatusOverlayProperties()
        }

        // An accepted pin returns the overlay to the connecting state.
        override fun onPinSubscriptionSuccess(okPin: String) {
            mCollabCallStatus = CollabCallStatus.CONNECTING
            updateCollabStatusOverlayProperties()
        }

        // Closes the call activity through a local ACTION_KILL_CALL_ACTIVITY broadcast, except
        // while the status is KICKED, CLOSED or LOCKED, whose overlay stays on screen.
        override fun onCollabKillActivity() {
            if (mCollabCallStatus == CollabCallStatus.KICKED || mCollabCallStatus == CollabCallStatus.CLOSED || mCollabCallStatus == CollabCallStatus.LOCKED) {
                Log.d("AbstractCallPresenter", "onCollabKillActivity: collab overlay screen is shown, collab call status = $mCollabCallStatus")
            } else {
                Log.d("AbstractCallPresenter", "onCollabKillActivity: CallActivity.ACTION_KILL_CALL_ACTIVITY, collab status: $mCollabCallStatus")
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ACTION_KILL_CALL_ACTIVITY"))
            }
        }
    }

    /*
     * PhoneCtrl listener
     */
    private val mPhoneCtrlListener: IPhoneCtrlObserver = object : PhoneObserverAdapter() {
        // Microphone mute from the phone controller refreshes both the plain and the vccs mute
        // buttons.
        override fun onMicrophoneMuteChanged() {
            onInputChanged(phoneCtrl.isMicrophoneMuted)
        }
    }

    /**
     * CallsController listeners
     */
    private val mCallsApiListener: ICallsApiListener = object : ICallsApiListener {
        override fun onActiveCallChanged(newActiveCall: CallInfo) {
            // Each calls API event goes to the presenter method of the same name; several of those
            // are open, so subclasses change behaviour there.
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
        // Video state changes are ignored; only capture device and orientation changes are passed
        // on.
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
        // A changed buddy list can change the answer view and the incoming popup message for the
        // current caller.
        override fun onBuddyListUpdated() {
            updateViewProperties(R.id.call_screen_answer_view)
            updateViewProperties(R.id.call_screen_incoming_popup_message)
            fireOnViewPropertiesUpdated(R.id.call_screen_answer_view, R.id.call_screen_incoming_popup_message)
        }

        override fun onBuddyRemoved(buddy: Buddy) {
            // Only the popup message is recomputed here; both ids go to the report, which keeps
            // only registered ids that report isUpdated.
            updateViewProperties(R.id.call_screen_incoming_popup_message)
            fireOnViewPropertiesUpdated(R.id.call_screen_answer_view, R.id.call_screen_incoming_popup_message)
        }

        // Presence changes do not affect these views.
        override fun onBuddyPresenceChanged(buddy: Buddy) {}
    }

    /**
     * These collaborators are fetched from the shared graph on every access, not held in fields.
     */
    private val chatApi: ChatApi
        get() = BriaGraph.chatApi
    private val imData: ImData
        get() = BriaGraph.imData
    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController
    private val videoController: VideoController
        get() = BriaGraph.videoController
    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val notificationInCall: NotificationInCall
        get() = BriaGraph.notificationInCall
    private val callReminders: CallReminders
        get() = BriaGraph.callReminders

    /**
     * Sets up state and listeners; must run before anything that reaches the calls API, and
     * onDestroy undoes it.
     */
    public override fun onCreate() {
        super.onCreate()

        // for collab "waiting for host" overlay screen
        if (collaborationController.shouldKeepCollabOverlayScreen()) {
            // When the controller asks to keep the overlay, the status is set to KICKED or LOCKED
            // at once so the overlay has its text from the start.
            mCollabCallStatus = if (collaborationController.isParticipantKicked) {
                CollabCallStatus.KICKED
            } else {
                CollabCallStatus.LOCKED
            }
        }
        // Fresh caches for each creation of the presenter.
        mContacts = SparseArrayCompat()
        mContactOperations = SparseArrayCompat()
        // Mute roulette colors: the call text color for text, and the brand default color for both
        // the cutout and the overlay background.
        val textColor = Coloring.decodeColor(settings.getStr(ESetting.ColorCallText))
        val cutoutColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault))
        val overlayBackground = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault))
        mMuteRoulette = MuteRoulette.builder(context)
                .setCutoutNone(R.drawable.vccs_mute_cutout_none)
                .setCutoutRedBlue(R.drawable.vccs_mute_cutout_red_blue)
                .setCutoutAll(R.drawable.vccs_mute_cutout_all)
                .setCutoutLocked(R.drawable.vccs_mute_cutout_locked)
                .setCutoutRed(R.drawable.vccs_mute_cutout_red)
                .setCutoutBlue(R.drawable.vccs_mute_cutout_blue)
                .setOverlayLocked(R.drawable.vccs_mute_overlay_locked)
                .setOverlayRedBlue(R.drawable.vccs_mute_overlay_red_blue)
                .setOverlayAll(R.drawable.vccs_mute_overlay_all)
                .setOverlayRed(R.drawable.vccs_mute_overlay_red)
                .setOverlayBlue(R.drawable.vccs_mute_overlay_blue)
                .setColors(textColor, cutoutColor, overlayBackground)
                .create()
        // Listeners are attached weakly but held in fields, so they stay reachable as long as the
        // presenter; each one is detached in onDestroy.
        collaborationController.observable.attachWeakObserver(mCollabListener)
        BriaGraph.buddies.observable.attachWeakObserver(mBuddyListener)
        // The calls API must be set here, before activeCall below or any getCallsApi caller runs.
        mCallsApi = phoneCtrl.callsApi
        mCallsApi?.addListener(mCallsApiListener)
        phoneCtrl.observable.attachWeakObserver(mPhoneCtrlListener)
        videoController.observable.attachWeakObserver(mVideoControllerListener)
        // Seeds the last-call state that onActiveCallChanged later compares against.
        val activeCall = activeCall
        if (activeCall != null) {
            lastActiveCallId = activeCall.callId
            lastIsVideo = activeCall.isVideo
            mLastWasCollab = collaborationController.isConferenceCall(lastActiveCallId)
        }
        // Chat may already be running when the screen opens, so the chat-started handler is
        // replayed once.
        if (isCollabChatAvailable()) {
            mCollabListener.onCollabChatStarted()
        }
        // Quality changes refresh the quality icon and text; an error goes to CrashInDebug and, as
        // with any Rx subscription, ends it.
        mCallQualityDisposable = CallQualityObservable.observable
                .subscribe({ callQuality: CallQuality -> onCallQualityChanged(callQuality) },
                        { error: Throwable -> CrashInDebug.with("AbstractCallPresenter", error) })
    }

    /**
     * Runs when a view attaches: starts the one-second timer and refreshes the mute roulette
     * views.
     */
    protected override fun onSubscribe() {
        super.onSubscribe()
        startIntervalTimer()
        notifyVccsMuteStateChanged(true)
        // With a collab connection, no conference call yet and the controller still connecting,
        // the overlay shows CONNECTING, and with ConferenceMuteMicOnJoin the mic is muted before
        // joining.
        if (isCollabConnectionAvailable() && !isCollabCall() && isCollabStatusConnecting()) {
            mCollabCallStatus = CollabCallStatus.CONNECTING
            if (settings.getBool(ESetting.ConferenceMuteMicOnJoin)) {
                setCollabMute()
                notifyVccsMuteStateChanged(true)
            }
        }

        // All registered views are recomputed and reported; then the contact of the most important
        // call is fetched, or, with no call at all, the screen is finalized.
        updateAllViewProperties(true)
        val activeCall = mostImportantCall
        if (activeCall != null) {
            updateContact(activeCall)
        } else {
            finalizeWork()
        }
    }

    /**
     * Stops the timer while no view is attached.
     */
    protected override fun onUnsubscribe() {
        super.onUnsubscribe()
        stopIntervalTimer()
    }

    /**
     * Reverses onCreate; mCallsApi and mContacts are dereferenced with !!, so onCreate must have
     * run before this.
     */
    public override fun onDestroy() {
        super.onDestroy()
        collaborationController.observable.detachObserver(mCollabListener)
        BriaGraph.buddies.observable.detachObserver(mBuddyListener)
        dispose(mCallQualityDisposable)
        mCallsApi!!.removeListener(mCallsApiListener)
        phoneCtrl.observable.detachObserver(mPhoneCtrlListener)
        videoController.observable.detachObserver(mVideoControllerListener)
        cancelAllContactUpdates()
        mContacts!!.clear()
    }

    // CALLS API HELPERS
    protected fun getCallsApi(): CallsApiImpl = mCallsApi!!
    /**
     * Both call getters are open, so a subclass can choose which call drives the screen; the rules
     * in updateViewProperties read activeCall.
     */
    protected open val mostImportantCall: CallInfo?
        get() = getCallsApi().mostImportantCall
    protected open val activeCall: CallInfo?
        get() = getCallsApi().activeCall
    protected val incomingCall: CallInfo?
        get() = getCallsApi().incomingCall
    protected val outgoingCall: CallInfo?
        get() = getCallsApi().outgoingCall

    /**
     * True only for an active call that is a video call and is receiving video right now.
     */
    fun isActiveRemoteVideo(): Boolean = activeCall != null && activeCall!!.isVideo && activeCall!!.isReceivingVideo
    val isPipFeatureEnabled: Boolean
        get() = settings.getBool(ESetting.FeaturePictureInPictureMode)
    /**
     * Granted only on Android O and later, and only when AppOps reports MODE_ALLOWED for this
     * package's uid; an unknown package name goes to CrashInDebug and counts as not granted.
     */
    val isPipPermissionGranted: Boolean
        get() {
            val isPipPermissionGranted: Boolean
            isPipPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val packageManager = context.packageManager
                if (appOpsManager == null || packageManager == null) {
                    return false
                }
                val packageName = context.applicationContext.packageName
                try {
                    appOpsManager.checkOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            packageManager.getPackageUid(packageName, PackageManager.GET_META_DATA),
                            packageName) == AppOpsManager.MODE_ALLOWED
                } catch (e: PackageManager.NameNotFoundException) {
                    CrashInDebug.with("AbstractCallPresenter", e)
                    return false
                }
            } else {
                false
            }
            return isPipPermissionGranted
        }

    /**
     * The presenter may go away once the calls API holds no calls.
     */
    fun canDestroyPresenter(): Boolean = getCallsApi().getCalls().isEmpty()
    /**
     * Dialogs must stay while calls remain and the active call is ACTIVE; with no calls, or an
     * active call in another state, they may be dismissed. Expects an active call whenever any
     * call exists.
     */
    fun canDismissDialogs(): Boolean {
        if (!canDestroyPresenter()) {
            if (activeCall!!.state == CallInfo.ECallState.ACTIVE) {
                return false
            }
        }
        return true
    }

    // SCREEN HELPERS
    open var screenshareZoomActive: Boolean
        get() = mScreenShareZoomActive
        set(isScreenshareZoomActive) {
            // Only stores the flag; no view is recomputed here.
            mScreenShareZoomActive = isScreenshareZoomActive
        }

    // API ONLY FOR CALL UI
    fun getViewProperties(viewId: Int): ViewProperties {
        // An unregistered id gets a new ViewProperties marked artificial that is not stored, so
        // setters on it are lost and both updateViewProperties and the fire methods skip it.
        var viewProperties = mViewPropertiesMap[viewId]
        if (viewProperties == null) {
            viewProperties = ViewProperties(viewId)
            viewProperties.isArtificial = true
        }
        return viewProperties
    }

    open fun initializeViewProperties(viewProperties: List<ViewProperties>) {
        // Registration happens once: a non-empty map ignores later lists, and within one list the
        // first entry for an id wins. All views are recomputed afterwards but not reported.
        if (mViewPropertiesMap.isEmpty()) {
            for (properties in viewProperties) {
                if (mViewPropertiesMap[properties.viewId] == null) {
                    mViewPropertiesMap[properties.viewId] = properties
                }
            }
        }
        updateAllViewProperties(false)
    }

    /**
     * Recomputes the ids the screen asks for and reports the changed ones in one event.
     */
    fun requestViewPropertiesUpdate(vararg viewIds: Int) {
        val updatedViewIds = LinkedList<Int>()
        for (viewId in viewIds) {
            updateViewProperties(viewId)
            updatedViewIds.add(viewId)
        }
        fireOnViewPropertiesUpdated(*updatedViewIds.toIntArray())
    }

    // VIEW PROPERTIES
    protected fun updateAllViewProperties(fireEvent: Boolean) {
        // Recomputes every registered id on the calling thread through blockingForEach, then
        // optionally reports all updated ones in one event.
        val viewPropertiesMapEntryObservable = Observable.fromIterable(mViewPropertiesMap.entries)

        viewPropertiesMapEntryObservable
                .map { it.key }
                .blockingForEach(object : Consumer<Int> {
                    override fun accept(integer: Int) {
                        updateViewProperties(integer)
                    }
                })
        if (fireEvent) {
            fireAllViewPropertiesUpdated()
        }
    }

    /**
     * Recompute-and-report for a single id.
     */
    protected fun updateViewPropertiesAndNotify(viewId: Int) {
        updateViewProperties(viewId)
        fireOnViewPropertiesUpdated(viewId)
    }

    // View properties

    /**
     * Main method to update visibility, enable status, check status, text and other properties of some subview, depending on active call and other system/internal states.
     */
    protected open fun updateViewProperties(@IdRes viewId: Int) {
        // Artificial, unregistered ids return before any rule runs. Each branch sets only some
        // properties, so the rest keep their earlier values, and ids without a branch are left as
        // they are.
        val viewProperties = getViewProperties(viewId)
        val activeCall = activeCall
        if (viewProperties.isArtificial) return
        when (viewId) {
            // Hidden when the feature setting checked first is on; otherwise shows only with more
            // than one ACTIVE call that is not yet a conference.
            R.id.merge_call_button -> {
                if (settings.getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE)
                } else {
                    var activeCount = 0
                    for (c in getCallsApi().calls) {
                        if (c.state === CallInfo.ECallState.ACTIVE) activeCount++
                    }
                    viewProperties.setVisibility(if (activeCount > 1 && !getCallsApi().isConference) View.VISIBLE else View.GONE)
                }
            }
            // Hidden with more than one ACTIVE call, in a conference, with
            // FeatureHideAddCallButton on, for guest access to a monitored collab conference, or
            // when the feature setting checked first is on. Enabled only with exactly one ACTIVE
            // call that is also the active call.
            R.id.add_call_button -> {
                var activeCount = 0
                for (c in getCallsApi().calls) {
                    if (c.state === CallInfo.ECallState.ACTIVE) activeCount++
                }
                val activeCallIsActive = activeCall?.state === CallInfo.ECallState.ACTIVE
                val featureEnabled = !settings.getBool(ESetting.FeatureHideAddCallButton)
                if (!settings.getBool(ESetting.FeatureEnableFermax)) {
                    var allowToAddCall = featureEnabled && !getCallsApi().isConference
                    val monitoredConference =
                        collaborationController.getMonitoredConference()
                    if (monitoredConference != null) {
                        allowToAddCall = allowToAddCall && !monitoredConference.isGuestAccess
                    }
                    viewProperties.setVisibility(if (activeCount > 1 || !allowToAddCall) View.GONE else View.VISIBLE)
                } else {
                    viewProperties.setVisibility(View.GONE)
                }
                viewProperties.setEnabled(activeCount == 1 && activeCallIsActive)
            }
            R.id.split_call_button -> {
                if (settings.getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.GONE)
                } else {
                    viewProperties.setVisibility(if (activeCall != null && getCallsApi().isConference) View.VISIBLE else View.GONE)
                }
            }
            // Checked from the active call's local hold; in a conference only when the first two
            // calls are both on local hold. Enabled for an ACTIVE call while no native call is in
            // progress.
            R.id.button_hold -> {
                val isLocalHolded = activeCall?.let {
                    if (!getCallsApi().isConference) {
                        it.isLocalHold
                    } else {
                        val calls = getCallsApi().calls
                        if (calls[0].isLocalHold) calls[1].isLocalHold else false
                    }
                } == true
                viewProperties.setChecked(isLocalHolded)
                viewProperties.setEnabled(activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE
                        && (!phoneCtrl.isNativeCallInProgress)
                )
            }
            // Enabled for an outgoing or active call, checked from isMicMuted (a missing
            // RECORD_AUDIO grant counts as muted), and hidden in collab calls, where the vccs mute
            // containers show instead.
            R.id.button_mute, R.id.button_video_mute -> {
                val isCallEstablished = activeCall != null
                        && (activeCall.state === CallInfo.ECallState.OUTGOING
                        || activeCall.state === CallInfo.ECallState.ACTIVE)
                viewProperties.setEnabled(isCallEstablished && isMicChangeAllowed())
                viewProperties.setChecked(isMicMuted)
                viewProperties.setVisibility(if (isCollabCall()) View.GONE else View.VISIBLE)
            }
            // Shown only in collab calls, and hidden there while an active, visible screenshare is
            // zoomed; enabled like the plain mute buttons.
            R.id.button_mute_vccs_container, R.id.button_video_mute_vccs_container -> {
                val isCallEstablished = activeCall != null
                        && (activeCall.state === CallInfo.ECallState.OUTGOING
                        || activeCall.state === CallInfo.ECallState.ACTIVE)
                viewProperties.setEnabled(isCallEstablished && isMicChangeAllowed())
                viewProperties.setVisibility(if (isCollabCall() && (!(isCollabCall()
                            && collaborationController.isScreenshareActive()
                            && isMediaPreviewVisible(MediaPreview.SCREENSHARE))
                            || !screenshareZoomActive)) View.VISIBLE else View.GONE)
            }
            R.id.button_mute_vccs_icon, R.id.button_video_mute_vccs_icon -> {
                // Icon and overlay come from the last mute roulette result; nothing changes until
                // one exists.
                val muteInfo = mVccsMuteInfo
                muteInfo?.let { viewProperties.setImageInstance(muteInfo.muteIcon) }
            }
            R.id.button_mute_vccs_overlay, R.id.button_video_mute_vccs_overlay -> {
                val muteInfo = mVccsMuteInfo
                muteInfo?.let { viewProperties.setImageInstance(muteInfo.overlayIcon) }
            }
            // Shows the unseen count with a sign, capped at ten or more: 3 added gives "+3", 12
            // added gives "9+". A positive count fires UI_NOTIFICATION_REQUIRED every time the
            // badge is recomputed; zero clears and hides it.
            R.id.activity_vccs_minibar_part_added, R.id.activity_vccs_minibar_part_removed -> {
                val minibarAdded = viewId == R.id.activity_vccs_minibar_part_added
                val partsCountDelta = if (minibarAdded) mVccsParticipantsCountDelta!!.first!! else mVccsParticipantsCountDelta!!.second!!
                if (partsCountDelta <= 0) {
                    viewProperties.setText("")
                    viewProperties.setVisibility(View.GONE)
                } else {
                    val sign = if (minibarAdded) "+" else "-"
                    viewProperties.setText((if (partsCountDelta >= 10) 9.toString() + sign else sign + partsCountDelta))
                    viewProperties.setVisibility(View.VISIBLE)
                    firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED)
                }
            }
            // Shown in a collab call when any participant records, or when network recording is on
            // and the user is not a moderator; visibility follows the checked state.
            R.id.activity_vccs_minibar_part_recording -> {
                viewProperties.setChecked(isCollabCall()
                        && (ParticipantManager.isAnyRecording()
                        || isNetworkRecording() && !isCurrentUserModerator()))
                viewProperties.setVisibility(if (viewProperties.isChecked) View.VISIBLE else View.GONE)
            }
            // The outer ring covers only the network recording case for non-moderators.
            R.id.activity_vccs_minibar_part_recording_icon_outer -> {
                viewProperties.setChecked(isCollabCall() && isNetworkRecording() && !isCurrentUserModerator())
                viewProperties.setVisibility(if (viewProperties.isChecked) View.VISIBLE else View.GONE)
            }
            R.id.collab_overlay_container -> {
                // Hidden for a non-vccs active call. With a collab connection or a conference call
                // it is in effect visible whenever the status is anything but IN_CALL, null
                // included, e.g. CONNECTING or CLOSED. Without either, a kept overlay shows; in
                // the remaining case visibility is left as it was.
                if (activeCall != null && !activeCall.isVccsCall) {
                    viewProperties.setVisibility(View.GONE)
                    return
                }
                val shouldBeVisible = isCollabConnectionAvailable() || collaborationController.hasConferenceCall()
                if (shouldBeVisible) {
                    val statusClosed = mCollabCallStatus === CollabCallStatus.CLOSED
                            || mCollabCallStatus === CollabCallStatus.KICKED || mCollabCallStatus === CollabCallStatus.LOCKED
                            || mCollabCallStatus === CollabCallStatus.CONNECTION_FAILED
                    val visible = shouldBeVisible && mCollabCallStatus !== CollabCallStatus.IN_CALL || statusClosed
                    viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
                } else if (collaborationController.shouldKeepCollabOverlayScreen()) {
                    // This writes mCollabCallStatus as a side effect, which the status icon,
                    // title and subtitle ids then show.
                    mCollabCallStatus =
                        if (collaborationController.isParticipantKicked) CollabCallStatus.KICKED else CollabCallStatus.LOCKED
                    viewProperties.setVisibility(View.VISIBLE)
                }
            }
            R.id.collab_overlay_status_icon -> {
                // Left as it is while no conference status is known (any call but a conference's).
                mCollabCallStatus?.let { viewProperties.setImageInstance(it.getIcon(context)) }
            }
            R.id.collab_overlay_status_title -> {
                mCollabCallStatus?.let { viewProperties.setText(it.getTitle(context)) }
            }
            R.id.collab_overlay_status_subtitle -> {
                mCollabCallStatus?.let { viewProperties.setText(it.getSubtitle(context)) }
            }
            R.id.overlay_speaker_muted -> {
                // Shown whenever the phone controller reports the speaker muted.
                val visible = phoneCtrl.isSpeakerMuted
                        || mCollabCallStatus !== CollabCallStatus.IN_CALL && phoneCtrl.isSpeakerMuted
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.speaker_muted -> {
                // Shown only in collab calls with the speakerphone on and muted.
                val visible = isCollabCall() && phoneCtrl.isSpeakerphoneOn && phoneCtrl.isSpeakerMuted
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
                viewProperties.setContentDescription(getString(R.string.tDescriptionMuteSpeakerphone))
            }
            R.id.overlay_button_mute_vccs -> {
                // The overlay mic button is always enabled and shows until the status is IN_CALL.
                viewProperties.setEnabled(true)
                viewProperties.setChecked(isMicMuted)
                viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL) View.VISIBLE else View.GONE)
            }
            R.id.overlay_output_button, R.id.output_button -> {
                // Only the main output button depends on the call being outgoing or active, and
                // only the overlay one hides once the status is IN_CALL; both show the icon and
                // description from getAudioOutputIcon.
                if (viewId == R.id.output_button) {
                    viewProperties.setEnabled(activeCall != null
                            && (activeCall.state === CallInfo.ECallState.OUTGOING
                            || activeCall.state === CallInfo.ECallState.ACTIVE))
                }
                val data = getAudioOutputIcon()!!
                viewProperties.setImageInstance(data.drawable)
                viewProperties.setContentDescription(data.contentDescription)
                if (viewId == R.id.overlay_output_button) {
                    viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL) View.VISIBLE else View.GONE)
                }
            }
            R.id.overlay_button_speaker_mute -> {
                // Always enabled; shown until the status is IN_CALL.
                viewProperties.setEnabled(true)
                viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL) View.VISIBLE else View.GONE)
            }
            R.id.padlock_button -> {
                // Enabled for an ACTIVE call; visible only when the feature setting checked here
                // is on.
                viewProperties.setEnabled(activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE)
                if (settings.getBool(ESetting.FeatureEnableFermax)) {
                    viewProperties.setVisibility(View.VISIBLE)
                } else {
                    viewProperties.setVisibility(View.GONE)
                }
            }
            R.id.menu_button, R.id.dtmf_button -> {
                // The menu is enabled for an ACTIVE call. The DTMF button needs an active or
                // audio-active call that is not on remote hold, outside collab calls; there it
                // turns INVISIBLE rather than GONE, so it keeps its layout space.
                if (viewId == R.id.menu_button) {
                    viewProperties.setEnabled(activeCall?.state === CallInfo.ECallState.ACTIVE)
                } else {
                    viewProperties.setEnabled(activeCall != null
                            && (activeCall.state === CallInfo.ECallState.ACTIVE
                            || activeCall.audioMediaStatus === EMediaStatus.ACTIVE)
                            && !activeCall.isRemoteHold
                            && (isCollabCall() == false)
                    )
                    viewProperties.setVisibility(if (isCollabCall()) View.INVISIBLE else View.VISIBLE)
                }
            }
            R.id.call_screen_account_bar -> {
                // Shows the account name for incoming or outgoing calls, when more than one
                // account exists and the call's account has a non-empty AccountName; with a single
                // account it never shows.
                val account = activeCall?.accountId?.let { accounts.getAccount(it) }
                val accountName = account?.getStr(EAccountSetting.AccountName) ?: ""
                val isUserActive = activeCall?.state === CallInfo.ECallState.INCOMING
                        || activeCall?.state === CallInfo.ECallState.OUTGOING
                val hasMoreThenOneAccount = accounts.accounts.size > 1
                val accountNameNotEmpty = !TextUtils.isEmpty(accountName)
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
                // Tablets hide the panel only for an incoming call. Phones do the same for
                // non-vccs calls; otherwise a collab connection with no call hides it, and so do
                // any status but IN_CALL and a zoomed, visible screenshare.
                if (AndroidUtils.Screen.isTablet(context)) {
                    viewProperties.setVisibility(if (activeCall != null && activeCall.state === CallInfo.ECallState.INCOMING) View.GONE else View.VISIBLE)
                } else {
                    if (activeCall != null && !activeCall.isVccsCall) {
                        viewProperties.setVisibility(if (activeCall.state === CallInfo.ECallState.INCOMING) View.GONE else View.VISIBLE)
                    } else {
                        if (isCollabConnectionAvailable() && activeCall == null) {
                            viewProperties.setVisibility(View.GONE)
                        } else {
                            val iOnScreenshare = (isCollabCall()
                                    && collaborationController.isScreenshareActive()
                                    && isMediaPreviewVisible(MediaPreview.SCREENSHARE))
                            viewProperties.setVisibility(if (mCollabCallStatus !== CollabCallStatus.IN_CALL || iOnScreenshare && screenshareZoomActive) View.GONE else View.VISIBLE)
                        }
                    }
                }
            }
            R.id.call_screen_voice_push_container -> {
                // Needs the feature setting read first, push-to-cell and MWI subscription both on
                // for the first account in the list, and an incoming call; an empty account list
                // hides it.
                val isGenband = settings.getBool(ESetting.FeatureGenband)
                val hasAccounts = !accounts.accounts.isEmpty()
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
                // Hidden for an incoming call or a zoomed, visible screenshare; enabled while the
                // active call has not ENDED.
                val shouldBeHiddenScreenShare = (isCollabCall()
                        && collaborationController.isScreenshareActive()
                        && isMediaPreviewVisible(MediaPreview.SCREENSHARE)
                        && screenshareZoomActive)
                val isIncomingHiddenByScreenshare =
                    activeCall != null && activeCall.state === CallInfo.ECallState.INCOMING || shouldBeHiddenScreenShare
                viewProperties.setVisibility(if (isIncomingHiddenByScreenshare) View.GONE else View.VISIBLE)
                viewProperties.setEnabled(activeCall != null && activeCall.state !== CallInfo.ECallState.ENDED)
            }
            R.id.call_screen_encrypted_img -> {
                // The lock shows for an encrypted call that is not incoming. It is tinted
                // encrypted_img when the call's account uses the TLS SIP transport and
                // encrypted_img_no_tls otherwise, including when the account no longer exists.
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
                    if (lockIcon != null) {
                        DrawableCompat.setTint(lockIcon, tintColor)
                        viewProperties.setImageInstance(lockIcon)
                    }
                }
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_conf_participants -> {
                // In a conference the line joins the display strings of the first two calls
                // through tOneAndTwo.
                val visible = activeCall != null && getCallsApi().isConference
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
                if (activeCall != null && getCallsApi().isConference) {
                    val calls = getCallsApi().calls
                    viewProperties.setText(
                        getString(
                            R.string.tOneAndTwo,
                            calls[0].remoteDisplayString,
                            calls[1].remoteDisplayString
                        )
                    )
                }
            }
            R.id.call_screen_contact_button -> {
                // Needs a matched contact that is not a voicemail entry, outside conferences;
                // getCallContact returns null when CallerIdContactsMatching is off, which hides
                // the button.
                val isConference = getCallsApi().isConference
                val contact = getCallContact(activeCall)
                val visible =   (activeCall != null 
                        && contact != null 
                        && contact.type !== Contact.Type.VOICE_MAIL 
                        && !isConference)
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_local_video_toggle -> {
                // Enabled for video calls and checked while the local preview setting is on; shown
                // only when video is enabled in settings, video options are usable and no zoomed
                // screenshare is showing.
                viewProperties.setEnabled(activeCall != null && activeCall.isVideo)
                viewProperties.setChecked(activeCall != null && activeCall.isVideo
                        && isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL))
                val shouldBeHiddenOnScreenshare = (isCollabCall()
                        && collaborationController.isScreenshareActive()
                        && isMediaPreviewVisible(MediaPreview.SCREENSHARE)
                        && screenshareZoomActive)
                val isVisible = isVideoEnabled && canUseVideoOptions()
                        && !shouldBeHiddenOnScreenshare
                viewProperties.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_screenshare_toggle -> {
                // Shown only in a collab call with an active screenshare; checked from the
                // screenshare preview setting.
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.SCREENSHARE))
                viewProperties.setVisibility(if (isCollabCall()
                        && collaborationController.isScreenshareActive()) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_remote_video_toggle -> {
                // Shown only in a collab call with usable video options on a video call; checked
                // from the remote preview setting.
                viewProperties.setChecked(isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE))
                viewProperties.setVisibility(if (isCollabCall() && canUseVideoOptions()
                    && isVideoActive()
                ) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_send_video_toggle -> {
                // The toggle's own current enabled value is passed to shouldEnableVideoToggle, so
                // the result depends on the previous state. Checked while the call is sending
                // video.
                viewProperties.setEnabled(canUseVideoOptions()
                        && shouldEnableVideoToggle(viewProperties.isEnabled))
                val shouldBeHiddenOnScreenshare = (isCollabCall()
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
                // On phones the top bar shows with an active call, or when there is neither a
                // collab connection nor a kept overlay; tablets leave it unchanged.
                if (!AndroidUtils.Screen.isTablet(context)) {
                    if (!isCollabConnectionAvailable()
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
                // The literal "Anonymous" is swapped for its localized string; a blank or null
                // name clears and hides the view.
                var callDisplayName = getCallDisplayName(activeCall)
                if (callDisplayName != null && callDisplayName == "Anonymous") {
                    callDisplayName = getString(R.string.tAnonymous)
                }
                if (callDisplayName != null && callDisplayName.trim { it <= ' ' }.isNotEmpty()) {
                    viewProperties.setText(callDisplayName.trim { it <= ' ' })
                    viewProperties.setVisibility(View.VISIBLE)
                } else {
                    viewProperties.setText("")
                    viewProperties.setVisibility(View.GONE)
                }
            }
            R.id.call_screen_camera_front_back -> {
                // Hidden when video is disabled or a zoomed, visible screenshare is showing;
                // enabled only for an active video call with usable options on a device that
                // supports swapping cameras.
                val incomingScreenshare = (isCollabCall()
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
                // Shown for an ACTIVE video call that is not yet receiving video.
                val visible = activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE
                        && activeCall.isVideo && activeCall.isReceivingVideo == false
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_not_sending_video_bar -> {
                // Shown for a video call that is not sending video.
                val visible = activeCall != null && activeCall.isVideo == true
                        && activeCall.isSendingVideo == false
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.call_screen_call_quality_text -> {
                // Text and icon change only while shouldShowCallQuality holds; otherwise they keep
                // their last values and the layout hides them.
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
                // Text from getCallStateDisplay; hidden with no active call.
                viewProperties.setText(getCallStateDisplay())
                viewProperties.setVisibility(if (activeCall != null) View.VISIBLE else View.GONE)
            }
            // Recomputed by the interval timer every second.
            R.id.call_screen_timer -> viewProperties.setText(getCallTime())
            R.id.call_screen_swap -> {
                // Same count as the merge rule, done with a blocking Rx count; unlike merge it
                // does not check the feature setting.
                val activeCount = Observable.fromIterable(getCallsApi().calls)
                    .filter { it.state === CallInfo.ECallState.ACTIVE }.count().blockingGet()
                viewProperties.setVisibility(if (activeCount > 1 && !getCallsApi().isConference) View.VISIBLE else View.GONE)
            }
            R.id.local_video_surface, R.id.video_screen_local_container -> {
                // Hidden when video options are unusable, when there is no call or it is not
                // video, or when the local preview setting is off.
                val isLocalViewVisible = isMediaPreviewVisible(MediaPreview.VIDEO_LOCAL)
                val isCallIncomingOrVideoGone = activeCall == null || activeCall.isVideo == false
                val noVideoAllowed = !canUseVideoOptions()
                val shouldBeHidden = noVideoAllowed || isCallIncomingOrVideoGone || !isLocalViewVisible
                viewProperties.setVisibility(if (shouldBeHidden) View.GONE else View.VISIBLE)
            }
            R.id.remote_video_surface -> {
                // Outside collab calls the remote preview setting is ignored; the surface hides
                // when the call is not receiving video or video options are unusable.
                val isRemoteViewCountedAsVisible =
                    !isCollabCall() || isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE)
                val rejectVideoIncoming = activeCall == null || activeCall.isReceivingVideo == false
                val noVideoAllowed = !canUseVideoOptions()
                val shouldBeHidden = isRemoteViewCountedAsVisible == false || rejectVideoIncoming || noVideoAllowed
                viewProperties.setVisibility(if (shouldBeHidden) View.GONE else View.VISIBLE)
            }
            R.id.call_screen_remote_video_container -> {
                // Shown for an ACTIVE video call that receives video while video options are
                // usable.
                val visible = canUseVideoOptions() && activeCall != null
                        && activeCall.state === CallInfo.ECallState.ACTIVE
                        && activeCall.isVideo && activeCall.isReceivingVideo
                viewProperties.setVisibility(if (visible) View.VISIBLE else View.GONE)
            }
            R.id.video_screen_screenshare -> {
                // Shown only in a collab call with an active screenshare and its preview on; the
                // URL is set on every recompute, visible or not.
                val shouldBeVisible =
                    isMediaPreviewVisible(MediaPreview.SCREENSHARE) && collaborationController.isScreenshareActive == true && isCollabCall()
                viewProperties.setVisibility(if (shouldBeVisible) View.VISIBLE else View.GONE)
                viewProperties.setURL(collaborationController.getScreenshareUrl())
            }
            R.id.video_screen_screenshare_container -> {
                val shouldBeVisible =
                    isMediaPreviewVisible(MediaPreview.SCREENSHARE) && collaborationController.isScreenshareActive == true && isCollabCall()
                viewProperties.setVisibility(if (shouldBeVisible) View.VISIBLE else View.GONE)
            }
            // Always hidden.
            R.id.video_screen_tap_to_send_video -> viewProperties.setVisibility(View.GONE)
        }
    } // updateViewProperties

    /**
     * CONTACT_PHOTO_LOADED fires whether or not a contact is cached; only with a contact does it
     * also recompute and report every view.
     */
    protected fun updatePhoto(call: CallInfo) {
        val result = getCallContact(call)
        if (result == null) {
            firePresenterEvent(Events.CONTACT_PHOTO_LOADED)
            return
        }
        firePresenterEvent(Events.CONTACT_PHOTO_LOADED)
        updateAllViewProperties(true)
    }

    /**
     * Disposes and forgets the pending lookup for one call id.
     */
    protected fun cancelContactUpdates(callId: Int) {
        dispose(mContactOperations!![callId])
        mContactOperations!!.remove(callId)
    }

    /**
     * Disposes every pending lookup and empties the table.
     */
    protected fun cancelAllContactUpdates() {
        for (i in 0 until mContactOperations!!.size()) {
            dispose(mContactOperations!!.valueAt(i))
        }
        mContactOperations!!.clear()
    }

    protected fun updateContact(call: CallInfo) {
        // Replaces any pending lookup and drops the cached contact for the call, then searches by
        // device id and, failing that, by number and display name on the IO scheduler, handling
        // the result on the main thread.
        cancelContactUpdates(call.getCallId())
        mContacts!!.remove(call.getCallId())
        val disposable =
            Maybe.fromCallable<Contact?> {
                var result = BriaGraph.findContactByDeviceId(call.getSearchData())

                // not found by deviceId - try fetching by phone number
                if (result == null) {
                    result = BriaGraph.findContactByNumberAndName(call.getSearchData(), call.getRemoteDisplayName())
                }
                // A null result makes the Maybe complete empty, so the success consumer does not
                // run and the call keeps no cached contact.
                result?.legacyContactResult
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { contact: Contact? ->
                    if (call.getState() === CallInfo.ECallState.ENDED) {
                        // A call that ended while the search ran caches null.
                        mContacts!!.put(call.getCallId(), null)
                    } else {
                        mContacts!!.put(call.getCallId(), contact)
                    }
                    // Contact-dependent views are recomputed, every updated view is reported, and
                    // then the photo step runs.
                    updateViewProperties(R.id.call_screen_answer_view)
                    updateViewProperties(R.id.call_screen_incoming_display_name)
                    updateViewProperties(R.id.call_screen_incoming_popup_message)
                    updateViewProperties(R.id.call_activity_drawer)
                    updateViewProperties(R.id.call_activity_minibar)
                    updateViewProperties(R.id.call_activity_minibar_im_container)
                    updateViewProperties(R.id.call_screen_display_name)
                    updateViewProperties(R.id.call_screen_contact_button)
                    fireAllViewPropertiesUpdated()
                    updatePhoto(call)
                }, Consumer { throwable: Throwable -> Log.e("AbstractCallPresenter", "Contact update error", throwable) })
        // Kept under the call id so cancelContactUpdates can dispose it, e.g. from onCallEnded.
        mContactOperations!!.put(call.getCallId(), disposable)
    }

    protected fun getCallAvatar(context: Context, call: CallInfo?): CallScreenAvatar {
        // Uses the cached contact's avatar for a single, not-ended call while ContactImage is on;
        // this reads mContacts directly, so CallerIdContactsMatching does not gate it. Otherwise a
        // default resource differs between tablet and phone.
        if (call != null && !getCallsApi().isConference) {
            val callContact = mContacts!![call.getCallId()]
            if (callContact != null) {
                val avatar = callContact.avatarObj
                if (avatar !== Avatar.None && call.getState() !== CallInfo.ECallState.ENDED &&
                    settings.getBool(ESetting.ContactImage)
                ) {
                    if (avatar is Avatar.Uri) {
                        return CallScreenAvatar.Uri((avatar as Avatar.Uri).uri)
                    } else {
                        return CallScreenAvatar.Bitmap((avatar as Avatar.Bitmap).bitmap)
                    }
                }
            }
        }
        return if (AndroidUtils.Screen.isTablet(context)) {
            CallScreenAvatar.ResourceDrawable(R.drawable.default_avatar)
        } else {
            CallScreenAvatar.ResourceDrawable(R.drawable.company_avatar)
        }
    }

    protected fun getCallContact(call: CallInfo?): Contact? {
        // Null whenever CallerIdContactsMatching is off, even when a contact is cached.
        val callerIdContactMatching = BriaGraph.settings.getBool(ESetting.CallerIdContactsMatching)
        return if (call != null && callerIdContactMatching) mContacts!![call.getCallId()] else null
    }

    protected fun getCallDisplayName(call: CallInfo?): String? {
        val conference = collaborationController.getMonitoredConference()
        // A vccs call that is the collab call shows the conference title, or its remote display
        // string while details are missing.
        if ((null != call && call.isVccsCall) && isCollabCall() && null != conference) {
            val details = conference.getDetails()
            if (null != details) {
                return details.getTitle()
            } else {
                return call.getRemoteDisplayString()
            }
        } else if (isCollabConnectionAvailable() && (null == call || call.isConference)) {
            // With a collab connection and no call, or with a conference call, the name is empty.
            return ""
        } else if (call == null || (getCallsApi().isConference && call.getState() !== CallInfo.ECallState.INCOMING)) {
            // No call, or a non-incoming call in a local conference: empty while the call is
            // alive, tCallEndedH1 for no call or an ended one.
            return if (call != null && call.getState() !== CallInfo.ECallState.ENDED) "" else getString(
                R.string.tCallEndedH1
            )
        } else {
            // Normal path
            var callerName: String? = null
            // Otherwise the matched contact's name wins; without one, ShowNumberInNotification
            // gives "number display-string", where the number is the remote uri passed through
            // unSipify and, unless ShowUriDomain is on, removeDomain.
            val callerContact = getCallContact(call)
            if (callerContact != null) {
                callerName = callerContact.displayName
            }
            if (callerName == null || callerName.trim { it <= ' ' }.isEmpty()) {
                return if (settings.getBool(ESetting.ShowNumberInNotification)) {
                    var displayNumber = SipAddressUtils.unSipify(call.getRemoteUri())
                    if (!settings.getBool(ESetting.ShowUriDomain)) {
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
        // Null in conferences, with no call or with no matched contact. The contact type picks the
        // keys: BUDDY gives BUDDIES with sub type XMPP and the buddy key, the friend type gives
        // FRIENDS with FRIEND_KEY, LOCAL_AND_BUDDY gives BUDDIES with sub type SIP plus both ids,
        // and anything else gives CONTACTS with the contact id.
        if (call != null && !getCallsApi().isConference) {
            val item = getCallContact(call) ?: return null
            val args = Bundle()
            when (item.type) {
                Contact.Type.BUDDY -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.BUDDIES
                    )
                    args.putString("CONTACT_SUB_TYPE", "XMPP")
                    args.putString("KEY_BUDDY_ID", item.buddyKey)
                }
                Contact.Type.GENBAND_FRIEND -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.FRIENDS
                    )
                    args.putString("FRIEND_KEY", item.friendKey)
                }
                Contact.Type.LOCAL_AND_BUDDY -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.BUDDIES
                    )
                    args.putString("CONTACT_ID", item.id)
                    args.putString("CONTACT_SUB_TYPE", "SIP")
                    args.putString("KEY_BUDDY_ID", item.buddyKey)
                }
                else -> {
                    args.putSerializable(
                        "CONTACT_TYPE",
                        GlobalConstants.EContactsFilterType.CONTACTS
                    )
                    args.putString("CONTACT_ID", item.id)
                }
            }
            return args
        }
        return null
    }

    private fun getInCallChatBundle(call: CallInfo?): Bundle? {
        // BUDDY maps to an XMPP conversation and LOCAL_AND_BUDDY to a SIP one, each with the
        // buddy's new key in BUDDY_IDS. Any other type, an unknown buddy, a conference or no
        // contact gives null; sendDeclineMessage reads these keys back.
        val args = Bundle()
        if (call != null && !getCallsApi().isConference) {
            val item = getCallContact(call) ?: return null
            when (item.type) {
                Contact.Type.BUDDY -> {
                    args.putInt(
                        "CONVERSATION_TYPE",
                        ChatType.XMPP.typeId
                    )
                    val list = ArrayList<String>()
                    // buddyKey is dereferenced with !!, so these contact types are expected to
                    // carry one.
                    val buddyByNewKey = BriaGraph.buddies.getBuddyByNewKey(item.buddyKey!!)
                    if (buddyByNewKey != null) {
                        list.add(BuddyKeyUtils.getNewBuddyKey(buddyByNewKey))
                        args.putStringArrayList("BUDDY_IDS", list)
                        return args
                    }
                }
                Contact.Type.LOCAL_AND_BUDDY -> {
                    args.putInt(
                        "CONVERSATION_TYPE",
                        ChatType.SIP.typeId
                    )
                    val list = ArrayList<String>()
                    val buddyByNewKey = BriaGraph.buddies.getBuddyByNewKey(item.buddyKey!!)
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
        // Runs the contact search synchronously on the calling thread instead of reading the
        // mContacts cache.
        if (null != call) {
            val result =
                BriaGraph.findContactByNumberAndName(call.getSearchData(), call.getRemoteDisplayName())
            result?.legacyContactResult?.let {
                return it.isBuddy
            }
        }
        return false
    }

    fun getCallContactBundle(): Bundle? {
        return getCallContactBundle(activeCall)
    }

    fun getInCallChatBundle(): Bundle? {
        // An incoming non-vccs call takes priority; otherwise a collab call uses the conference
        // chat info, and any other case the active call's contact.
        incomingCall?.let { incoming ->
            if (!incoming.isVccsCall) {
                return getInCallChatBundle(incoming)
            }
        }
        if (isCollabCall()) {
            val collabChatInfo = collaborationController.getConferenceChatInfo()
            collabChatInfo?.let {
                return it.toBundle()
            }
            return null
        } else {
            return getInCallChatBundle(activeCall)
        }
    }

    open fun onActiveCallChanged(newActiveCall: CallInfo) {
        // Records the new call, recomputes all views and refreshes its contact. The remote video
        // surface is destroyed only when the previous active call was not a conference call;
        // mLastWasCollab is then set for the next change.
        debug("Active call changed: $newActiveCall")
        lastActiveCallId = newActiveCall.getCallId()
        lastIsVideo = newActiveCall.isVideo
        updateAllViewProperties(true)
        updateContact(newActiveCall)
        if (!mLastWasCollab) {
            videoController.destroyRemoteVideoSurface()
        }
        fireOnViewPropertiesUpdated(R.id.remote_video_surface)

        mLastWasCollab = collaborationController.isConferenceCall(lastActiveCallId)
    }

    open fun onCallUpdated(call: CallInfo) {
        debug("Call updated: $call")

        // Video counts here only for an ACTIVE video call that is not held on either side, not in
        // a conference, and with video enabled in the calls API.
        lastIsVideo = (call.getState() == CallInfo.ECallState.ACTIVE) &&
                (!call.isLocalHold()) &&
                (!call.isRemoteHold()) &&
                (!call.isConference) &&
                (getCallsApi().isVideoEnabled()) &&
                (call.isVideo)

        // When a collab call has no video while a screenshare runs, the screenshare comes forward:
        // tablets maximize it over the remote video and turn its preview setting on, phones toggle
        // its preview on if it was off.
        if (isCollabCall() && !call.isVideo && collaborationController.isScreenshareActive()) {
            val screenSharePreviewVisible = AndroidUtils.Screen.isTablet(context)
            if (screenSharePreviewVisible) {
                val remoteVideoViewState = getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId)
                remoteVideoViewState.setMaximized(false)
                val screenShareViewState = getViewProperties(MediaPreview.SCREENSHARE.previewContainerId)
                screenShareViewState.setMaximized(true)
                settings.set(ESetting.ScreenSharePreviewVisible, true)
            } else {
                if (!isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                    toggleMediaPreviewVisibility(MediaPreview.SCREENSHARE)
                }
            }
        }

        // Mute info is recomputed without its own refresh, since all views are recomputed below.
        notifyVccsMuteStateChanged(false)

        // A guest in a lobby-state conference waits for the host.
        if (shouldShowCollabCallStatus()) {
            val conference = collaborationController.getMonitoredConference()
            if (null != conference && conference.isGuestAccess()) {
                mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST
            }
        }

        updateContact(call)
        updateAllViewProperties(true)

        // DTMF is requested for an active voicemail call or a call matched by
        // AbstractCallPresenterHelper, unless it is on local hold.
        if (shouldShowDtmf(call) && !call.isLocalHold()) {
            firePresenterEvent(Events.REQUEST_DTMF)
        }
        // A call that fell back from video reports tVideoNotAvailable.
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
        // Fetches the caller contact first, sets the lobby status when it applies, and recomputes
        // all views before the state-specific handling.
        updateContact(newCall)

        if (shouldShowCollabCallStatus()) {
            mCollabCallStatus = CollabCallStatus.WAIT_FOR_HOST
        }

        updateAllViewProperties(true)

        if (newCall.getState() == CallInfo.ECallState.INCOMING) {
            debug("Incoming call (" + (if (!first) "not " else "") + "first): " + newCall)

        } else if (newCall.getState() == CallInfo.ECallState.OUTGOING) {
            debug("Outgoing call (" + (if (!first) "not " else "") + "first): " + newCall)
            // A second outgoing call while an incoming call waits fires OVERLAPPING_OUTGOING_CALL.
            if (!first && incomingCall != null) {
                firePresenterEvent(Events.OVERLAPPING_OUTGOING_CALL)
            }
        }
    }

    private fun shouldShowCollabCallStatus(): Boolean {
        // True only with collaboration available and a monitored conference that has a call, is
        // not live and is moderated, where the user is not host and ParticipantManager reports no
        // moderators.
        val isCollabAvailable = collaborationController.isCollabAvailable()
        val isGuestLobby = if (isCollabAvailable) {
            val conference = collaborationController.getMonitoredConference()
            (conference != null &&
                    (collaborationController.hasConferenceCall()) &&
                    (!collaborationController.isConferenceLive()) &&
                    (conference.getIsModerated()) &&
                    (!conference.isHost) &&
                    (!ParticipantManager.getHasModerators()))
        } else {
            false
        }
        return isGuestLobby
    }

    protected fun finalizeWork() {
        // While collaboration is still starting up (or its overlay must stay), keep the call screen alive
        if (isCollabConnectionAvailable() && !collaborationController.hasConferenceCall() || collaborationController.shouldKeepCollabOverlayScreen()) {
            if (collaborationController.shouldKeepCollabOverlayScreen()) {
                mCollabCallStatus = if (collaborationController.isParticipantKicked)
                    CollabCallStatus.KICKED else CollabCallStatus.LOCKED
            }
            Log.i("AbstractCallPresenter", "finalizeWork: Collab initializing... skipping. collab status: $mCollabCallStatus")
        } else {
            // Otherwise the screen is done: the timer stops, NO_CALLS fires and in-call
            // notifications are removed.
            stopIntervalTimer()
            firePresenterEvent(Events.NO_CALLS)
            notificationInCall.removeNotifications()
        }
    }

    open fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        debug("Call ended (" + (if (last) "" else "not ") + "last): " + endedCall)
        // Drops the pending contact lookup for the ended call before any view is recomputed.
        cancelContactUpdates(endedCall.getCallId())
        // Ending a conference call clears the participant badges.
        if (collaborationController.isConferenceCall(endedCall.getCallId())) {
            markParticipantChangesSeen()
        }
        // Under lobby conditions the overlay switches to CLOSED, unless it already shows waiting
        // for host or kicked.
        if (shouldShowCollabCallStatus() && mCollabCallStatus != CollabCallStatus.WAIT_FOR_HOST && mCollabCallStatus != CollabCallStatus.KICKED) {
            mCollabCallStatus = CollabCallStatus.CLOSED
        }
        updateAllViewProperties(true)
        // The last call finalizes the screen; any other fires CALL_ENDED.
        if (last) {
            finalizeWork()
        } else {
            firePresenterEvent(Events.CALL_ENDED)
        }
    }

    fun onInputChanged(microphoneIsMuted: Boolean) {
        // The argument is only logged; the mute views read isMicMuted themselves.
        if (ClientConfig.get().isDebugMode()) {
            debug("Media info changed: microphoneIsMuted " + microphoneIsMuted)
        }
        updateMuteViewProperties()
        notifyVccsMuteStateChanged(true)
    }

    fun onOutputChanged(output: EPhoneAudioOutput) {
        if (ClientConfig.get().isDebugMode()) {
            debug("Output is $output")
        }
        // Refreshes each output and speaker-mute view with its own report, then both mute groups.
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
        // The event carries the orientation as degrees from getDegrees(false).
        firePresenterEvent(Events.DEVICE_ORIENTATION_CHANGED, orientation.getDegrees(false))
    }

    protected fun onCaptureDevicesListUpdated() {
        debug("Capture devices list updated")
        // New capture devices can change camera-swap support, so every view is recomputed.
        updateAllViewProperties(true)
    }

    private fun onCallQualityChanged(quality: CallQuality?) {
        // The argument is only logged; the views read CallQualityObservable.currentValue.
        debug("Call quality changed (" + quality + ")")
        updateViewProperties(R.id.call_screen_call_quality_icon)
        updateViewProperties(R.id.call_screen_call_quality_text)
        fireAllViewPropertiesUpdated()
    }

    fun onCallRecordingStatusChanged() {
        updateRecordingViewProperties()
        debug("Call recording status changed!")
    }

    fun countOutputDevices(): Int {
        // Counts devices as reported by the phone controller, before mapping to EAudioOutput.
        return phoneCtrl.getAvailableOutputDevices().size
    }

    fun getActiveOutputDevice(): EAudioOutput {
        return EAudioOutput.findByMediaInfo(phoneCtrl.getOutputDevice())
    }

    fun getSupportedOutputDevices(): EnumSet<EAudioOutput> {
        // Maps each reported device to EAudioOutput; devices that map to the same value collapse
        // into one in the EnumSet.
        val supportedFromController = phoneCtrl.getAvailableOutputDevices()
        val result: EnumSet<EAudioOutput> = EnumSet.noneOf(EAudioOutput::class.java)
        for (out in supportedFromController) result.add(EAudioOutput.findByMediaInfo(out))
        return result
    }

    private fun getAudioOutputIcon(): DrawableAndContentDescription {
        // The icon depends on how many outputs exist; the output rule dereferences the result with
        // !!, which always holds since a result object is always returned.
        val supportedOut = getSupportedOutputDevices()
        val canSpeak = supportedOut.contains(EAudioOutput.SPEAKER)
        val result = DrawableAndContentDescription()
        // No devices: both fields stay null.
        if (supportedOut.size == 0) {
            return result
        } else if (supportedOut.size == 1) {
            // One device: the selection color unless the speaker is muted, and the dark grey color
            // while no call is outgoing or active.
            var icolor = if (phoneCtrl.isSpeakerMuted()) ESetting.ColorCallText else ESetting.ColorSelection
            val call = activeCall
            if (call == null || call.getState() != ECallState.OUTGOING && call.getState() != ECallState.ACTIVE) icolor = ESetting.ColorDkGary
            val firstAndOnly = supportedOut.iterator().next()
            result.drawable = firstAndOnly.loadPlainIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader<ESetting>)
            result.contentDescription = getString(firstAndOnly.getContentDescription())
        } else if (supportedOut.size == 2 && canSpeak) {
            val active = getActiveOutputDevice()
            var icolor = if ((active === EAudioOutput.SPEAKER) && !phoneCtrl.isSpeakerMuted()) ESetting.ColorSelection else ESetting.ColorCallText
            if (supportedOut.contains(EAudioOutput.EARPIECE)) {
                result.drawable = EAudioOutput.SPEAKER.loadPlainIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader<ESetting>)
                result.contentDescription = getString(active.getContentDescription())
            } else {
                result.drawable = active.loadPlainIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader<ESetting>)
                result.contentDescription = getString(active.getContentDescription())
            }
        } else {
            // Three or more devices, or two without a speaker, show the active device with a
            // spinner icon in the call text color.
            val active = getActiveOutputDevice()
            val icolor = ESetting.ColorCallText
            result.drawable = active.loadSpinnerIcon(context, icolor, BriaGraph.coloring, settings as ISettingsReader<ESetting>)
            result.contentDescription = getString(active.getContentDescription())
        }
        return result
    }

    private fun getCallStateDisplay(): String {
        // Checks run in order: no call, conference, video, missing state, then by state. In a
        // conference the first two calls both on local hold give tOnHold, both on remote hold
        // tOnHoldbyOtherParty, anything else tConference.
        var otherParty = R.string.tOnHoldbyOtherParty
        return if (activeCall == null) {
            getString(R.string.tEmptyString)
        } else if (getCallsApi().isConference()) {
            val calls = getCallsApi().getCalls()!!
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
            if (ClientConfig.get().isDebugMode()) {
                throw RuntimeException("No call state for call " + activeCall!!.getRemoteDisplayName())
            }
            getString(R.string.tPhoneTabCallEnded)
        } else {
            when (activeCall!!.getState()!!) {
                ECallState.ENDED -> getString(R.string.tPhoneTabCallEnded)
                ECallState.INCOMING -> if (activeCall!!.isIncomingVideoCall()) {
                    getString(R.string.tIncomingVideoCall)
                } else {
                    getString(R.string.tIncomingAudioCall)
                }
                ECallState.OUTGOING -> getString(R.string.tOutgoingCallGenband)
                // ACTIVE: local hold gives tOnHold, no hold gives tInCall, and remote hold alone
                // keeps the tOnHoldbyOtherParty default.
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
        // Empty with no call, and for a single call that is not ACTIVE; e.g. conference calls with
        // start values 100 and 160 show the second call's time string.
        var callTime = ""
        if (activeCall == null) {
            callTime = ""
            return callTime
        }
        if (getCallsApi().isConference()) {
            val calls = getCallsApi().calls!!
            // a conference shows the time of the call that started later
            callTime = if (calls[0].getCallTimeStart() > calls[1].getCallTimeStart()) calls[0].getCallTimeStr()
            else calls[1].getCallTimeStr()
        } else if (activeCall!!.getState() == ECallState.ACTIVE) {
            callTime = activeCall!!.getCallTimeStr()
        }
        return callTime
    }

    private fun shouldShowDtmf(callInfo: CallInfo): Boolean {
        // True for an active voicemail call or a call that AbstractCallPresenterHelper matches.
        return isActiveVoicemailCall(callInfo) || AbstractCallPresenterHelper.isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo)
    }

    protected fun isActiveVoicemailCall(callInfo: CallInfo): Boolean {
        // An ACTIVE call whose remote user equals the primary account's VMNumber; false without a
        // primary account.
        return accounts.getPrimaryAccount() != null
                && callInfo.getState() == ECallState.ACTIVE
                && accounts.getPrimaryAccount()!!.getStr(EAccountSetting.VMNumber).toString() == callInfo.getRemoteUser()
    }

    protected val isChatEnabled: Boolean
        /**
         * Needs both FeatureImps and ImPresence.
         */
        protected get() = settings.getBool(ESetting.FeatureImps) && settings.getBool(ESetting.ImPresence)

    protected fun hasActiveChatAccounts(): Boolean {
        return !accounts.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty()
    }

    protected fun hasChatAccounts(): Boolean {
        return getImAccounts().isNotEmpty()
    }

    fun getImAccounts(): List<Account> {
        // IM accounts are the accounts of type Xmpp.
        return accounts.getAccounts(IAccountsFilter { account -> account.type == EAccountType.Xmpp })
    }

    protected fun canUseVideoOptions(): Boolean {
        // Needs an ACTIVE call that is not held on either side, not a conference, not
        // video-rejected, with video enabled in the calls API.
        val ai = activeCall
        return ai != null && ai.getState() == ECallState.ACTIVE
                && !ai.isLocalHold() && !ai.isRemoteHold() && !ai.isConference() && getCallsApi().isVideoEnabled()
                && !isVideoRejected(ai)
    }

    protected val isVideoEnabled: Boolean
        /**
         * Needs both VideoEnabled and FeatureVideo.
         */
        protected get() = settings.getBool(ESetting.VideoEnabled) && settings.getBool(ESetting.FeatureVideo)

    fun isCollabCall(): Boolean {
        // False whenever collaboration is unavailable; otherwise the active call must be the
        // controller's conference call.
        if (!collaborationController.isCollabAvailable) {
            return false
        }
        val call = activeCall
        return call != null && collaborationController.isConferenceCall(call.getCallId())
    }

    fun isCollabChatAvailable(): Boolean {
        return isCollabCall() && collaborationController.conferenceChatInfo != null
    }

    fun isSelfInConference(): Boolean {
        val self: VccsConference.ParticipantStatus? = ParticipantManager.getSelf()
        // True only in a collab call where self is known and reports call status 0.
        return isCollabCall() && self != null && self.getCallStatus() == 0
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was cancelled, so nothing changes.
        if (grantResults.size == 0) return

        var permissionTurnedOn = true
        // Recording requests 108 and 109 need every permission granted; then recording is turned
        // on at once and, with collaboration available, flagged as a recording call, otherwise
        // CALL_RECORD_PERMISSION_MISSING fires.
        if (requestCode == 108 || requestCode == 109) {
            for (permCheckResult in grantResults) {
                if (permCheckResult != PackageManager.PERMISSION_GRANTED) {
                    permissionTurnedOn = false
                    break
                }
            }
            if (permissionTurnedOn) {
                phoneCtrl.turnOnCallRecording()
                if (collaborationController.isCollabAvailable) {
                    collaborationController.recordingCall = true
                }
                updateRecordingViewProperties()
            } else {
                firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING)
            }
        } else if(requestCode == 113) {
            // Microphone request 113: the controller sees the result first, then the mic is
            // unmuted on grant and muted on denial, judged by the first result only.
            phoneCtrl.microphonePermissionResult(requestCode, permissions, grantResults)
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCallsApi().setMicMuteState(false)
            } else {
                getCallsApi().setMicMuteState(true)
            }
            updateMuteViewProperties()
            notifyVccsMuteStateChanged(true)
        }
    }

    val isPinRequired: Boolean
        get() = collaborationController.monitoredConference?.pinRequired ?: false

    fun isActiveCall(): Boolean {
        // True whenever the calls API reports an active call, whatever its state.
        return activeCall != null
    }

    fun shouldEnableVideoToggle(enabled: Boolean): Boolean {
        val monitoredConference = collaborationController.monitoredConference
        val conferenceDetails = monitoredConference?.details

        // Non-hosts can't toggle media in a hosted conference that isn't live yet,
        // unless moderator overrun minutes are set and the toggle is being enabled.
        val stopSendingMedia = (conferenceDetails != null && !monitoredConference!!.isHost && conferenceDetails.hosted
            && !collaborationController.isConferenceLive && (conferenceDetails.noModeratorOverrunMinutes <= 0 || !enabled))

        // Outside collab calls the result is always true. E.g. a non-host in a hosted conference
        // that is not live, with noModeratorOverrunMinutes 5, gets true for enabled true and false
        // for enabled false; with 0 minutes it gets false either way.
        return !isCollabCall() || !stopSendingMedia
    }

    fun isMediaPreviewVisible(previewType: MediaPreview): Boolean {
        // Visibility is read from settings rather than held in this presenter.
        return when (previewType) {
            MediaPreview.VIDEO_LOCAL -> settings.getBool(ESetting.VideoLocalPreviewVisible)
            MediaPreview.VIDEO_REMOTE -> settings.getBool(ESetting.VideoRemotePreviewVisible)
            MediaPreview.SCREENSHARE -> settings.getBool(ESetting.ScreenSharePreviewVisible)
        }
    }

    fun toggleMediaPreviewVisibility(previewType: MediaPreview) {
        // Flips the preview setting, then recomputes and reports the preview's toggle, surface and
        // container plus the media and zoom switches.
        val setting = previewType.setting
        val isVisible = settings.getBool(setting)
        settings[setting] = !isVisible // toggle the setting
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
        // Plain mute buttons for audio and video screens.
        updateViewProperties(R.id.button_mute)
        updateViewProperties(R.id.button_video_mute)
        fireOnViewPropertiesUpdated(R.id.button_mute, R.id.button_video_mute)
    }

    private fun updateVccsMuteViewProperties() {
        // All vccs mute containers, icons and overlays, including the overlay mic button.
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
        // Screenshare views on the call screen and in picture-in-picture, plus the toggle and
        // media switch.
        updateViewProperties(R.id.video_screen_screenshare_container)
        updateViewProperties(R.id.video_screen_screenshare)
        updateViewProperties(R.id.pip_call_screen_share_container)
        updateViewProperties(R.id.pip_screen_screenshare)

        updateViewProperties(R.id.call_screen_screenshare_toggle)

        updateViewProperties(R.id.video_screen_vccs_media_switch)
        updateViewProperties(R.id.video_screen_vccs_media_switch_image)

        fireOnViewPropertiesUpdated(R.id.video_screen_screenshare_container,
                R.id.video_screen_screenshare,
                R.id.call_screen_screenshare_toggle,
                R.id.video_screen_vccs_media_switch,
                R.id.video_screen_vccs_media_switch_image,
                R.id.pip_call_screen_share_container,
                R.id.pip_screen_screenshare)
    }

    private fun updateVideoViewProperties() {
        // Toggle, container and surface of both the local and the remote video previews.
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
        // Media visibility toggles that depend on conference state.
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
        // Only with collaboration available and a monitored conference that has details; otherwise
        // the previous mute info is kept.
        val mc = collaborationController.monitoredConference
        if (collaborationController.isCollabAvailable && mc != null && mc.details != null) {
            val micMuted = isMicMuted
            val netMuted = collaborationController.isNetworkMuted
            val muteLocked = mc.details!!.muteLocked
            mVccsMuteInfo = mMuteRoulette!!.onMuteStateChanged(micMuted, netMuted, muteLocked)
            if (bForceUpdateViews) {
                updateVccsMuteViewProperties()
            }
        }
    }

    private fun setVccsParticipantIndicators(participantsAdded: Int, participantsRemoved: Int) {
        // Replaces both counts, then recomputes and reports the two badges.
        mVccsParticipantsCountDelta = Pair.create(participantsAdded, participantsRemoved)
        updateViewProperties(R.id.activity_vccs_minibar_part_added)
        updateViewProperties(R.id.activity_vccs_minibar_part_removed)
        fireOnViewPropertiesUpdated(R.id.activity_vccs_minibar_part_added,
                R.id.activity_vccs_minibar_part_removed)
    }

    private fun updateRecordingViewProperties() {
        // Local and conference recording indicators and the vccs record button parts.
        updateViewProperties(R.id.call_screen_recording_icon)
        updateViewProperties(R.id.call_screen_recording_icon_outer)
        updateViewProperties(R.id.call_screen_recording_icon_layout)
        updateViewProperties(R.id.button_call_record_vccs_container)
        updateViewProperties(R.id.button_call_record_vccs_inner)
        updateViewProperties(R.id.button_call_record_vccs_outer)
        fireOnViewPropertiesUpdated(R.id.call_screen_recording_icon,
                R.id.call_screen_recording_icon_outer,
                R.id.call_screen_recording_icon_layout,
                R.id.button_call_record_vccs_container,
                R.id.button_call_record_vccs_inner)
    }

    private fun updateCollabToolbarProperties() {
        // Every collaboration toolbar entry, recomputed and reported together.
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
        // The overlay and its buttons, which all depend on mCollabCallStatus.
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
        // Views that hide while a visible screenshare is zoomed.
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

    /**************************************** EVENTS **************************************************/
    enum class Events : IPresenterEventTypeEnum {
        /**
         * Carries the list of changed view ids.
         */
        VIEW_PROPERTIES_UPDATED,
        /**
         * Carries the rotation in degrees.
         */
        DEVICE_ORIENTATION_CHANGED,
        /**
         * Carries the message text.
         */
        NOTIFICATION,
        CALL_RECORD_PERMISSION_MISSING,
        REQUEST_DTMF,
        OVERLAPPING_OUTGOING_CALL,
        CALL_ENDED,
        CALL_ACCEPTED,
        /**
         * Fired on every interval timer tick.
         */
        ON_TIMER,
        /**
         * Fired after each contact lookup, with or without a contact.
         */
        CONTACT_PHOTO_LOADED,
        COLLAB_CHAT_LOADED,
        /**
         * Fired when the last call ends and no collaboration state keeps the screen.
         */
        NO_CALLS,
        REMOTE_HELD,
        UI_NOTIFICATION_REQUIRED,
        JOIN_LINK_READY,					// join link for invitation is ready
        SHOW_TOAST,          	            // Toast should be displayed to user
        SHOW_MAX_CALLS_REACHED_DIALOG   // Max calls reached dialog needs to be shown to the user
    }

	/**
	 * Dismissing the rationale dialog counts as a refusal: recording reports the missing
	 * permission and the microphone request mutes the mic.
	 */
	override fun explanationDialogCancelled(requestCode: Int) {
		super.explanationDialogCancelled(requestCode)
		when (requestCode) {
			108, 109 -> {
				firePresenterEvent(Events.CALL_RECORD_PERMISSION_MISSING)
			}
			113 -> {
				getCallsApi().setMicMuteState(true)
                updateMuteViewProperties()
                notifyVccsMuteStateChanged(true)
			}
		}
	}

    private fun isMicChangeAllowed(): Boolean {
        // Mic changes need an active call in any state.
        return activeCall != null
    }

    protected val isMicMuted: Boolean
        get() = phoneCtrl.isMicrophoneMuted() || !PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)

    fun toggleMute() {
        // Needs an active call; with RECORD_AUDIO granted it flips the mic, otherwise it only asks
        // for the permission with code 113, and onRequestPermissionsResult sets the mute state
        // from the answer.
        if (activeCall != null) {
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

    fun toggleCollabMute() {
        // Same as toggleMute but without the active-call check.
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

    fun setCollabMute() {
        // Only ever mutes; an already muted mic is left alone.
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
        // Resumes a call on local hold and holds any other; does nothing without an active call.
        if (activeCall != null) {
            if (activeCall!!.isLocalHold()) {
                getCallsApi().resume()
            } else {
                getCallsApi().hold()
            }
        }
    }

    fun setHold(hold: Boolean) {
        // Does nothing without an active call.
        if (activeCall != null) {
            if (hold) {
                getCallsApi().hold()
            } else {
                getCallsApi().resume()
            }
        }
    }

    val isLocalHold: Boolean
        get() = if (activeCall != null) activeCall!!.isLocalHold() else false

    fun setOutputDevice(device: EPhoneAudioOutput) {
        // The second argument is always true from this presenter.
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

    fun hangupActiveCall(): Boolean {
        // Hangs up the active call; returns whether exactly one call existed before the hangup.
        val justOneCall = getCallsApi().getCalls().size == 1
        val callInfo = getCallsApi().getActiveCall()
        if (callInfo != null) {
            getCallsApi().hangup(callInfo.callId)
        }
        return justOneCall
    }

    fun hangup(): Boolean {
        // Like hangupActiveCall, but targets the most important call.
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
        // False with no active call.
        var isActive = false
        if (activeCall != null) {
            isActive = activeCall!!.isVideo()
        }
        return isActive
    }

    val isScreenShareActive: Boolean
        get() = collaborationController.isScreenshareActive()

    fun toggleSendVideo() {
        // On a video call it stops or starts capture by whether video is being sent; on an audio
        // call it starts video instead.
        val activeCall: CallInfo? = activeCall
        if (activeCall != null) {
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
		// Sends the provisioned DTMF string on the current call.
		val presetDtmf = settings.getStr(ESetting.ProvisioningPresetDtmf)
		sendDtmf(presetDtmf)
	}

    fun sendDtmf(signal: String) {
        getCallsApi().sendDtmf(signal)
    }

    fun isRecordingPossible(): Boolean {

        if (isCollabCall()) {
            val activeCall = activeCall
            val activeCallId = activeCall!!.getCallId()
            if (!collaborationController.isRecordingPossible(activeCallId)) {
                return false
            }

            val status = ParticipantManager.getSelf()
            // own participant must be present with call status 0
            val idle = status != null && status.getCallStatus() == 0
            val collabRecording = settings.getBool(ESetting.FeatureCallRecording) && settings.getBool(ESetting.CollaborationRecordingEnabled)
            return idle && collabRecording && !isNetworkRecordingPossible()
        } else {
            val activeCall: CallInfo? = getCallsApi().getActiveCall()
            return if (!phoneCtrl.callRecordingEnabled() || activeCall == null) false else true
        }
    }

    fun isNetworkRecordingPossible(): Boolean {
        // Needs CollaborationRecordingEnabled and a monitored conference with a drop box.
        val conference = collaborationController.getMonitoredConference()
        // False with no monitored conference.
        return settings.getBool(ESetting.CollaborationRecordingEnabled) && conference != null && conference.hasDropBox()
    }

    fun isNetworkRecording(): Boolean {
        val conference = collaborationController.getMonitoredConference()
        return conference != null && conference.isNetworkRecording()
    }

    fun setNetworkRecording(enabled: Boolean) {
        collaborationController.setNetworkRecording(enabled)
    }

    fun canStartRecording(): Boolean {
        return phoneCtrl.isTurnOnRecordingPossible()
    }

    fun canStopRecording(): Boolean {
        return phoneCtrl.isTurnOffRecordingPossible()
    }

    fun startRecording() {
        // Needs RECORD_AUDIO and WRITE_EXTERNAL_STORAGE together.
        val permissions: MutableSet<String> = HashSet()
        permissions.add(Manifest.permission.RECORD_AUDIO)
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Missing permissions are requested with code 108; recording then starts from
        // onRequestPermissionsResult.
        if (!PermissionHandler.checkMultiplePermissions(context, permissions).isEmpty()) {
            requestMultiplePermissions(permissions, 108, getString(R.string.tPermissionRecordAudio))
        } else {
            val call: CallInfo? = activeCall
            if (call == null) {
                updateRecordingViewProperties()
                return
            }

            // A regular call records locally; a vccs call records locally only when the monitored
            // conference has no drop box, and then also marks the conference as recording.
            if (!call.isVccsCall()) {
                phoneCtrl.turnOnCallRecording()
            } else if (collaborationController.isCollabAvailable() && collaborationController.getMonitoredConference() != null) {
                val conference = collaborationController.getMonitoredConference()
                val hasCollabRecording = conference!!.hasDropBox()
                if (!hasCollabRecording) {
                    Log.d("AbstractCallPresenter", "collab starting local recording")
                    phoneCtrl.turnOnCallRecording()
                    collaborationController.setRecordingCall(true)
                }
            }

            updateRecordingViewProperties()
        }
    }

    fun stopRecording() {
        // Clears the conference recording flag when collaboration is available, then stops local
        // recording.
        if (collaborationController.isCollabAvailable()) {
            collaborationController.setRecordingCall(false)
        }
        phoneCtrl.turnOffCallRecording()
        updateRecordingViewProperties()
    }

    fun shouldShowDeclineReminder(): Boolean {
        // The decline reminder option follows the CallReminderEnabled setting.
        return settings.getBool(ESetting.CallReminderEnabled)
    }

    fun scheduleCallReminder() {
        // Needs an active call, but names the incoming call: display name, then remote user, then
        // the unknown-status string.
        if (activeCall == null) {
            return
        }
        var displayName = getCallDisplayName(incomingCall)
        if (TextUtils.isEmpty(displayName) && incomingCall != null) {
            displayName = incomingCall!!.getRemoteUser()
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = context.getString(R.string.pr_status_unknown)
        }
        val reminderText = getString(R.string.tCallReminderDisplayTextShort, displayName)
        callReminders.scheduleCallReminder(displayName!!, reminderText)
    }

	fun sendDeclineMessage(chatInfo: Bundle) {
		// Reads BUDDY_IDS, INPUT_TEXT and CONVERSATION_TYPE as getInCallChatBundle writes them;
		// without buddy ids nothing is sent, and INPUT_TEXT must be present.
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
        // Stats show only when the statistics menu element is Enabled.
        val guiVisibility = ClientConfig.get().getGuiVisibility(EGuiElement.CallStatisticsSystemMenu)
        return guiVisibility != null && guiVisibility == EGuiVisibility.Enabled
    }

    open fun isTransferDisabled(): Boolean {
        // Transfer is off with no call, in any conference, in a collab call, or with
        // DisableCallTransfer.
        return activeCall == null || getCallsApi().isConference() || isCollabCall() || settings.getBool(ESetting.DisableCallTransfer)
    }

    fun canTransferBlind(): Boolean {
        // Blind transfer needs the transfer control Enabled and exactly one call.
        val transferEnabled = ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) === EGuiVisibility.Enabled
        return transferEnabled && getCallsApi().getCalls().size == 1
    }

    fun canTransferAttended(): Boolean {
        // Attended transfer needs exactly two calls on one account and the transfer control
        // Enabled.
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
        // DTMF codes go to the phone controller's active call; a dial code places a call unless
        // the call count already meets MaxCallsAllowed, e.g. 2 calls with a limit of 2 show the
        // max-calls dialog.
        if (isDtmf) {
            val activeCall = phoneCtrl.activeCall
            if (activeCall != null) {
                phoneCtrl.sendDtmf(activeCall.callId, number)
            }
        } else {
            val callCount = phoneCtrl.callCount
            if (callCount >= settings.getInt(ESetting.MaxCallsAllowed)) {
                firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG)
            } else {
                phoneCtrl.call(number, null, "")
            }
        }
    }

    fun parkCall() {
        // Parking needs exactly one call; the park flag is set before the number is checked.
        if (activeCall != null && getCallsApi().getCalls().size == 1) {
            phoneCtrl.setAboutToCallPark(true)

            val location = settings.getStr(ESetting.CallParkExtension)
            val stripDash = settings.getBool(ESetting.StripDash)
            val mode = settings.getInt(ESetting.CallParkMode)

            val number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(location, stripDash)
            // Only a valid user name or phone number proceeds, announced with the CallParkLocation
            // toast.
            if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
                val message = getString(R.string.tCallParkingAt) + " " + settings.getStr(ESetting.CallParkLocation)
                firePresenterEvent(Events.SHOW_TOAST, message)

                // Mode 0 transfers to the park number when transfer is possible, otherwise clears
                // the park flag and shows a toast; modes 1 and 2 place a new call to it on the
                // same account.
                if (mode == 0) {
                    if (activeCall!!.isTransferPossible()) {
                        getCallsApi().transferTo(number!!)
                    } else {
                        phoneCtrl.setAboutToCallPark(false)
                        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPhoneTabTransferNotPossible))
                    }
                } else if (mode == 1 || mode == 2) {
                    getCallsApi().call(number!!, activeCall!!.accountId)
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
        // Rejected only while the call is not video and reports the rejection.
        return call != null && !call.isVideo() && call.isVideoRejected()
    }

    // ********************** START OF SURFACE AND VIDEO ROUTINES ************************** //

    fun setupDeviceOrientation() {
        // Video helpers pass straight through to the video controller.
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

    fun isCollabConnectionAvailable(): Boolean {
        // Collaboration helpers pass through to the controller or ParticipantManager.
        return collaborationController.hasVccsConnection()
    }

    fun isCollabStatusConnecting(): Boolean {
        return collaborationController.isCollabStatusConnecting()
    }

    fun isCurrentUserModerator(): Boolean {
        return ParticipantManager.isCurrentUserModerator()
    }

    fun hasAssignedVideoFloor(): Boolean {
        return collaborationController.hasAssignedVideoFloor()
    }

    fun getChimeStatus(): Boolean {
        return collaborationController.isChimeActive()
    }

    fun isConferenceLocked(): Boolean {
        return collaborationController.isConferenceLocked()
    }

    fun isCollabConnectionFailed(): Boolean {
        // Reads the last overlay status, not the controller.
        return mCollabCallStatus === CollabCallStatus.CONNECTION_FAILED
    }

    fun setChime(chime: Boolean) {
        collaborationController.setChime(chime)
    }

    fun setLockConference(lockConference: Boolean) {
        collaborationController.setLockConference(lockConference)
    }

    /* Requests the invite URL of the monitored conference and fires JOIN_LINK_READY with it;
     * a pending request is disposed first. */

    fun copyVccsLink() {
        if (mInviteDisposable != null) {
            mInviteDisposable!!.dispose()
        }
        mInviteDisposable = collaborationController.rx().inviteUrl
            .subscribe({ invite ->
                val url = invite.component2()
                firePresenterEvent(Events.JOIN_LINK_READY, url)
            }, { error -> Log.e("AbstractCallPresenter", "copyVccsLink", error) })
    }

	fun changeVccsMuteState() {
		// Needs a monitored conference with details; the roulette turns the click plus current
		// mic, network mute and lock into the next state, whose views refresh before any change is
		// sent.
		val conf: SimpleVccsConference? = collaborationController.monitoredConference
		if(conf == null || conf.details == null){
			return
		}
		mVccsMuteInfo = mMuteRoulette!!.onMuteClicked(
			isMicMuted,collaborationController.isNetworkMuted,
			conf.details!!.muteLocked)

		updateVccsMuteViewProperties()

		// The roulette decides whether the click changes the local mic, the network mute, or both.
		if (mVccsMuteInfo!!.shouldSendLocal) {
			phoneCtrl.setMicrophoneMute(mVccsMuteInfo!!.localMuteState)
		}
		if (mVccsMuteInfo!!.shouldSendNetwork) {
			collaborationController.networkMute(mVccsMuteInfo!!.networkMuteState)
		}
	}

	open fun markParticipantChangesSeen() {
		// Open hook that clears both badges; called when a conference call ends.
		setVccsParticipantIndicators(0, 0)
	}

	fun assignVideoFloorToMe(setFloor: Boolean) {
		// Sends -1 when clearing the floor, and also when claiming it without a known socket
		// participant number.
		val conf: SimpleVccsConference? = collaborationController.monitoredConference

		val cp: Int =
			conf?.details?.socketParticipantNumber ?: -1
		val videoFloor = if (setFloor) cp else -1

		collaborationController.setVideoFloor(videoFloor)
	}

	fun dispositionSendToVoicemail() {
		// Acts on the incoming call only; without one it just logs.
		if (getCallsApi()!!.incomingCall != null) {
			val incomingCallId: Int = getCallsApi()!!.incomingCall!!.callId
			phoneCtrl.dispositionSendToVoicemail(incomingCallId)
		} else {
			Log.i(TAG, "Don't have active incoming call ")
		}
	}

	fun dispositionPushToMobile() {
		// Same as above, pushing the incoming call to mobile.
		if (getCallsApi()!!.incomingCall != null) {
			val incomingCallId: Int = getCallsApi()!!.incomingCall!!.callId
			phoneCtrl.dispositionPushToMobile(incomingCallId)
		} else {
			Log.i(TAG, "Don't have active incoming call ")
		}
	}

	fun shouldReplaceMoreOptionsWithTransfer(): Boolean {
		// Follows the ReplaceMoreOptionsWithTransferCallScreen setting.
		return settings.getBool(ESetting.ReplaceMoreOptionsWithTransferCallScreen)
	}

	/*
	 * Call quality getter functions
	 */

	/*
	 Only show call quality indicator for non-held, active calls
	*/
	private fun shouldShowCallQuality(): Boolean {
		// Also needs FeatureCallQualityIndicator; no active call gives false.
		val activeCall = activeCall ?: return false
		val isHeldCall = activeCall.isLocalHold() || activeCall.isRemoteHold()
		return settings.getBool(ESetting.FeatureCallQualityIndicator) && activeCall.getState() === CallInfo.ECallState.ACTIVE && !isHeldCall
	}

	/**
	 * Label, color and icon come from CallQualityUiAssets for the current quality value, not the
	 * value passed to onCallQualityChanged.
	 */
	private val callQualityText: String
		private get() {
			val assets = CallQualityUiAssets.findAssets(CallQualityObservable.currentValue)
			return getString(assets.label)
		}

	private val callQualityTextColor: Int
		private get() {
			val assets = CallQualityUiAssets.findAssets(CallQualityObservable.currentValue)
			return ContextCompat.getColor(context, assets.color)
		}

	@get:DrawableRes
	private val callQualityIcon: Int
		private get() {
			val assets = CallQualityUiAssets.findAssets(CallQualityObservable.currentValue)
			return assets.drawable
		}

	/*
	 * Timer repeated functions
	 */
	private fun startIntervalTimer() {
		// Runs the first tick at once, then each run reposts itself every mRepeatInterval ms on
		// the main handler until stopIntervalTimer.
		Log.d(TAG, "Starting repeated timer")
		mRepeater = object : Runnable {
			override fun run() {
				onIntervalTimer()
				if (mLocalTimerLoop != null) {
					mLocalTimerLoop!!.postDelayed(mRepeater!!, mRepeatInterval.toLong())
				}
			}
		}
		mRepeater!!.run()
	}

	protected fun stopIntervalTimer() {
		// Removing with a null token drops every pending callback and message on the handler.
		mLocalTimerLoop!!.removeCallbacksAndMessages(null)
		mRepeater = null
	}

	protected fun onIntervalTimer() {
		// Each tick refreshes the call timer text and fires ON_TIMER.
		updateViewPropertiesAndNotify(R.id.call_screen_timer)
		firePresenterEvent(Events.ON_TIMER)
	}

	protected fun fireAllViewPropertiesUpdated() {
		// Reports all registered ids that report isUpdated in one event; nothing fires when none
		// do.
		val updatedViews = Observable.fromIterable(
			mViewPropertiesMap.entries)
			.map { entry -> entry.value }
			.filter { viewProperties -> viewProperties.isUpdated && !viewProperties.isArtificial }
			.map { viewProperties -> viewProperties.viewId }
			.toList().blockingGet()
		if (!updatedViews.isEmpty()) {
			firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, updatedViews)
		}
	}

	private fun fireOnViewPropertiesUpdated(vararg viewsUpdated: Int) {
		// Reports the given ids that are registered and report isUpdated; unlike the map-wide
		// variant it fires even when none pass, with an empty list.
		val updatedViews = Observable.fromIterable(viewsUpdated.toList())
			.map { viewId: Int -> getViewProperties(viewId) }
			.filter { viewProperties -> viewProperties.isUpdated && !viewProperties.isArtificial }
			.map { viewProperties -> viewProperties.viewId }
			.toList().blockingGet()
		firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, updatedViews)
	}

	protected fun fireOnViewPropertiesUpdated(viewUpdated: Int) {
		// Fires only when this id is registered and reports isUpdated.
		val props = getViewProperties(viewUpdated)
		if (props.isUpdated && !props.isArtificial) {
			val change: MutableList<Int> = LinkedList()
			change.add(viewUpdated)
			firePresenterEvent(Events.VIEW_PROPERTIES_UPDATED, change)
		}
	}

	/**
	 * switchMap follows only the latest chat id's unread count, LATEST backpressure keeps the
	 * newest chat info, and debounce waits 100 ms before emitting.
	 */
	val unreadImIndicatorObservable: Observable<UnreadImIndicatorData>
		get() = collaborationController.collabXmppChatInfoObservable
			.map { chatInfo -> chatInfo.chatId }
			.toFlowable(BackpressureStrategy.LATEST)
			.switchMap { w: String? -> imData.chatRepo.getFlowableUnreadMessageCount(w!!) } //1. Map chatId from xmppChatInfoStringObservable
			//2. Take from DB unread message count
			//debounce is helpful as when you open window all message state changes and indicator keeps redrawing. It is ok for indicator to be updated in 100ms
			.debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
			.map<UnreadImIndicatorData> { w: Int ->
				val im: UnreadImIndicatorData = UnreadImIndicatorData()
				// Runs on the computation scheduler after debounce, so UI_NOTIFICATION_REQUIRED
				// fires from that thread; e.g. 4 unread gives "4", 15 gives "9+", and outside a
				// collab call the badge is hidden.
				if (isCollabCall() && w > 0) {
					im.text = (if (w < 10) w else "9+").toString()
					im.isVisible = true
					firePresenterEvent(Events.UI_NOTIFICATION_REQUIRED)
				} else {
					im.text = ""
					im.isVisible = false
				}
				im
			}
			.toObservable()

	/**
	 * Badge text and visibility emitted by unreadImIndicatorObservable.
	 */
	class UnreadImIndicatorData {
		var text: String? = null
		var isVisible = false
	}

	enum class MediaPreview(setting: ESetting, @IdRes toggleButtonId: Int,
							@IdRes mediaPreviewId: Int, @IdRes previewContainerId: Int) {
		/**
		 * Each preview ties its visibility setting to its toggle button, surface view and
		 * container ids, as toggleMediaPreviewVisibility and the screenshare handlers use them.
		 */
		VIDEO_LOCAL(
			ESetting.VideoLocalPreviewVisible,
			R.id.call_screen_local_video_toggle,
			R.id.local_video_surface,
			R.id.video_screen_local_container),
		VIDEO_REMOTE(
			ESetting.VideoRemotePreviewVisible,
			R.id.call_screen_remote_video_toggle,
			R.id.remote_video_surface,
			R.id.call_screen_remote_video_container
		),
		SCREENSHARE(
			ESetting.ScreenSharePreviewVisible,
			R.id.call_screen_screenshare_toggle,
			R.id.video_screen_screenshare,
			R.id.video_screen_screenshare_container);

		var setting: ESetting
			
		var toggleButtonId = 0
		var mediaPreviewId = 0
		var previewContainerId = 0

		/**
		 * E.g. KEY_MEDIA_PREVIEW_VIDEO_LOCAL for VIDEO_LOCAL.
		 */
		val key: String
			get() = "KEY_MEDIA_PREVIEW_" + name.uppercase()

		init {
			this.setting = setting
			this.toggleButtonId = toggleButtonId
			this.mediaPreviewId = mediaPreviewId
			this.previewContainerId = previewContainerId
		}
	}

	/**
	 * Class for hold `drawable` and `contentDescription` of UI element.
	 */
	private class DrawableAndContentDescription {
		var drawable: Drawable? = null
		var contentDescription: String? = null
	}

	/**
	 * Open hook; false here.
	 */
	open fun shouldHangupActiveCall(): Boolean {
		return false
	}

	enum class CollabCallStatus(@DrawableRes private val mIconId: Int,
								@StringRes private val mTitleId: Int,
								@StringRes private val mSubtitleId: Int) {
		/**
		 * Each status carries the icon, title and subtitle resources that the overlay rules show.
		 */
		WAIT_FOR_HOST(
			R.drawable.ic_conference_waiting,
			R.string.tCollab_WaitingForHost,
			R.string.tCollab_ConferenceWillBegin
		),
		CONNECTING(
			R.drawable.ic_conference_waiting,
			R.string.tCollab_PleaseWaitAsHost,
			R.string.tCollab_PleaseWait
		),
		IN_CALL(
			R.drawable.vccs_presenterfilled,
			R.string.tCollab_ConferenceInProgress,
			R.string.tCollab_NoActiveConference
		),
		CLOSED(
			R.drawable.ic_conference_closed,
			R.string.tCollab_ConferenceClosed,
			R.string.tCollab_ConferenceFinished
		),
		NETWORK_ISSUE(
			R.drawable.ic_conference_warning, R.string.tCollab_ConferenceDisconnected,
			R.string.tCollab_NetworkIssue
		),
		KICKED(
			R.drawable.ic_conference_closed,
			R.string.tCollab_DisconnectedByHost,
			R.string.tCollab_HostRemovedYouFromTheConference
		),
		LOCKED(
			R.drawable.ic_conference_warning, R.string.tCollab_ConferenceLocked,
			R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin
		),
		PIN_REQUIRED(
			R.drawable.ic_conference_warning, R.string.tCollab_PinPasscodeRequired,
			R.string.tCollab_PleaseEnterPinPasscodeToJoinTheConference
		),
		CONNECTION_FAILED(
			R.drawable.ic_conference_warning,
			R.string.tCollab_Error_ConnectionFailed,
			R.string.tCollab_Error_CouldNotConnectToTheConference
		);

		/**
		 * Falls back to Resources.getDrawable when ContextCompat returns null.
		 */
		fun getIcon(context: Context): Drawable {
			var drawable =
				ContextCompat.getDrawable(context, mIconId)
			if (drawable == null) {
				drawable =
					context.getResources().getDrawable(mIconId)
			}
			return drawable
		}

		fun getTitle(context: Context): String {
			return context.getString(mTitleId)
		}

		fun getSubtitle(context: Context): String {
			return context.getString(mSubtitleId)
		}
	}

    companion object {
        const val MESSAGING_DEBOUNCE = 500
		/**
		 * Log tag used by the timer and disposition messages.
		 */
		protected const val TAG = "AbstractCallPresenter"
    }
}
