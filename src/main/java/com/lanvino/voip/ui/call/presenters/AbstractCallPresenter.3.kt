package com.lanvino.voip.ui.call.presenters

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.collection.SparseArrayCompat
import androidx.core.util.Pair
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.collaboration.utils.MuteRoulette
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.phone.CallQuality
import com.lanvino.common.controller.phone.CallQualityObservable
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.video.IVideoCtrlObserver
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationInCall
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ViewProperties
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

abstract class AbstractCallPresenter : AbstractPresenter() {
    private val mViewPropertiesMap = ConcurrentHashMap<Int, ViewProperties>()
    private var mContacts: SparseArrayCompat<Contact>? = null
    private var mContactOperations: SparseArrayCompat<Disposable>? = null
    private var mCallQualityDisposable: Disposable? = null
    private var mMuteRoulette: MuteRoulette? = null // Mute Roulette for VCCS
    protected var mCollabCallStatus: CollabCallStatus

    protected var mScreenShareZoomActive = false

    protected var lastActiveCallId = 0
        private set
    protected var lastIsVideo = false
        private set
    private var mLastWasCollab = false
    private var mCallsApi: CallsApiImpl? = null
    private var mRepeater: Runnable? = null
    private var mVccsParticipantsCountDelta: Pair<Int, Int>? = null
    private val mCollabListener: ICollaborationObserver
    private val mPhoneCtrlListener: IPhoneCtrlObserver
    private val mCallsApiListener: ICallsApiListener
    private val mVideoControllerListener: IVideoCtrlObserver
    private val mBuddyListener: Buddies.IObserver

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

    public override fun onCreate() {
        super.onCreate()

        // for collab "waiting for host" overlay screen
        if (collaborationController.shouldKeepCollabOverlayScreen()) {
            mCollabCallStatus = if (collaborationController.isParticipantKicked) {
                CollabCallStatus.KICKED
            } else {
                CollabCallStatus.LOCKED
            }
        }
        mContacts = SparseArrayCompat()
        mContactOperations = SparseArrayCompat()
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
        // Observers are attached weakly. They are still detached explicitly in onDestroy so that a
        // destroyed presenter stops receiving callbacks.
        collaborationController.observable.attachWeakObserver(mCollabListener)
        BriaGraph.buddies.observable.attachWeakObserver(mBuddyListener)
        // The calls API is cached here. callsApi, onDestroy and every call helper depend on it
        // through !!, so they must not run before onCreate.
        mCallsApi = phoneCtrl.callsApi
        mCallsApi?.addListener(mCallsApiListener)
        phoneCtrl.observable.attachWeakObserver(mPhoneCtrlListener)
        videoController.observable.attachWeakObserver(mVideoControllerListener)
        // This records the call that was active when the presenter was created, including whether
        // it is video and whether it is a conference.
        val activeCall = activeCall
        if (activeCall != null) {
            lastActiveCallId = activeCall.callId
            lastIsVideo = activeCall.isVideo
            mLastWasCollab = collaborationController.isConferenceCall(lastActiveCallId)
        }
        // If collab chat is already running at creation, the started callback is replayed so that
        // state matches a chat that starts later.
        if (isCollabChatAvailable) {
            mCollabListener.onCollabChatStarted()
        }
        // Errors on the call quality stream are routed to CrashInDebug, which ends the
        // subscription without crashing the presenter.
        mCallQualityDisposable = CallQualityObservable.getObservable()
                .subscribe({ callQuality: CallQuality -> onCallQualityChanged(callQuality) },
                        { error: Throwable -> CrashInDebug.with("AbstractCallPresenter", error) })
    }

    protected override fun onSubscribe() {
        super.onSubscribe()
        startIntervalTimer()
        // The mute state is pushed once when subscribing. If mute-on-join applies, it is pushed
        // again after the mute changes, so the view shows the final state.
        notifyVccsMuteStateChanged(true)
        // Connecting status is set only for a collab connection that is not yet a collab call.
        if (isCollabConnectionAvailable && !isCollabCall && isCollabStatusConnecting) {
            mCollabCallStatus = CollabCallStatus.CONNECTING
            if (settings.getBool(ESetting.ConferenceMuteMicOnJoin)) {
                setCollabMute()
                notifyVccsMuteStateChanged(true)
            }
        }

        // Views are refreshed and notified on every subscribe, because state may have changed
        // while unsubscribed.
        updateAllViewProperties(true)
        val activeCall = mostImportantCall
        if (activeCall != null) {
            updateContact(activeCall)
        } else {
            // With no call left to show, the presenter finishes its work instead of updating a
            // contact.
            finalizeWork()
        }
    }

    protected override fun onUnsubscribe() {
        super.onUnsubscribe()
        // The interval timer runs only while a view is subscribed.
        stopIntervalTimer()
    }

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
    protected val callsApi: CallsApiImpl
        get() = mCallsApi!!
    protected open val mostImportantCall: CallInfo?
        get() = callsApi.mostImportantCall
    protected open val activeCall: CallInfo?
        get() = callsApi.activeCall
    protected val incomingCall: CallInfo?
        get() = callsApi.incomingCall
    protected val outgoingCall: CallInfo?
        get() = callsApi.outgoingCall

    /**
     * Remote video counts as active only when the call is a video call and is actually receiving
     * video.
     */
    fun isActiveRemoteVideo(): Boolean = activeCall != null && activeCall!!.isVideo && activeCall!!.isReceivingVideo
    val isPipFeatureEnabled: Boolean
        get() = settings.getBool(ESetting.FeaturePictureInPictureMode)
    val isPipPermissionGranted: Boolean
        get() {
            val isPipPermissionGranted: Boolean
            // The picture-in-picture app op only exists from Android O, so older releases always
            // report the permission as not granted.
            isPipPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val packageManager = context.packageManager
                // A missing system service or package manager is treated as "not granted" rather
                // than as an error.
                if (appOpsManager == null || packageManager == null) {
                    return false
                }
                val packageName = context.applicationContext.packageName
                try {
                    // MODE_ALLOWED is the only mode counted as granted; checkOpNoThrow returns
                    // other modes instead of throwing.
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
     * The presenter may be destroyed only once the calls API reports no calls.
     */
    fun canDestroyPresenter(): Boolean = callsApi.getCalls().isEmpty()
    fun canDismissDialogs(): Boolean {
        if (!canDestroyPresenter()) {
            // Dialogs stay up only while calls exist and the active call is in the ACTIVE state.
            // This line assumes an active call exists whenever the call list is non-empty.
            if (activeCall!!.state == CallInfo.ECallState.ACTIVE) {
                return false
            }
        }
        return true
    }

    // SCREEN HELPERS
    open fun getScreenshareZoomActive(): Boolean = mScreenShareZoomActive
    open fun setScreenshareZoomActive(isScreenshareZoomActive: Boolean) {
        mScreenShareZoomActive = isScreenshareZoomActive
    }

    // API ONLY FOR CALL UI
    fun getViewProperties(viewId: Int): ViewProperties {
        // Unknown view ids are not added to the map. The caller gets a fresh instance marked
        // artificial, so repeated calls return different objects and updates to it are not kept.
        var viewProperties = mViewPropertiesMap[viewId]
        if (viewProperties == null) {
            viewProperties = ViewProperties(viewId)
            viewProperties.isArtificial = true
        }
        return viewProperties
    }

    open fun initializeViewProperties(viewProperties: List<ViewProperties>) {
        // The map is seeded only while it is empty. Later calls never replace or add entries and
        // only refresh the values already stored.
        if (mViewPropertiesMap.isEmpty()) {
            for (properties in viewProperties) {
                // If the list has two entries with the same viewId, the first one wins.
                if (mViewPropertiesMap[properties.viewId] == null) {
                    mViewPropertiesMap[properties.viewId] = properties
                }
            }
        }
        // This refreshes values without firing an event. Firing is left to onSubscribe and the
        // explicit request paths.
        updateAllViewProperties(false)
    }

    fun requestViewPropertiesUpdate(vararg viewIds: Int) {
        val updatedViewIds = LinkedList<Int>()
        for (viewId in viewIds) {
            updateViewProperties(viewId)
            updatedViewIds.add(viewId)
        }
        // All requested ids are reported in one event after every one has been updated, not one
        // event per id.
        fireOnViewPropertiesUpdated(updatedViewIds.toTypedArray())
    }

    // VIEW PROPERTIES
    protected fun updateAllViewProperties(fireEvent: Boolean) {
        // The iteration runs over the concurrent map's live entry view. blockingForEach runs
        // synchronously on the calling thread, so every entry is updated before the optional event
        // fires.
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

    protected fun updateViewPropertiesAndNotify(viewId: Int) {
        updateViewProperties(viewId)
        fireOnViewPropertiesUpdated(viewId)
    }
}
