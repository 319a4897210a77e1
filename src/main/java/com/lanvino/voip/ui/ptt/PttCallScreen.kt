/*
 * Runs the push-to-talk call screen, wiring the mic button's hold and release, close, minimize,
 * mute and settings controls to PttCallPresenter and its pttConversations. onCreate attaches
 * listeners once; onStart subscribes to sessionObservable for the mic images, a title and a status
 * line, and to the mute, call-head and two-way-call streams, all observed on the main thread and
 * added to mStartStopDisposables. onStop marks the screen hidden, may post an in-call notification
 * and ends any soft-tap engagement. Dialogs are chosen by integer id in createDialog, and the
 * volume slider is resynced on create, start, volume keys and debounced audio-device changes.
 */
package com.lanvino.voip.ui.ptt

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.permission.showManageOverlayPermissionActivity
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.pushtotalk.mapForMicButton
import com.lanvino.common.pushtotalk.PttConnectionStatus
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttConversations.UserEngagementForm
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PttTouchEventListenerToHoldRelease
import com.lanvino.common.pushtotalk.PttVolumeSlider
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

private const val TAG = "PttCallScreen"

/**
 * Request code passed to the overlay-permission settings screen and matched in onActivityResult to
 * tell its result apart from other results.
 */
private const val MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 4

@Layout(R.layout.ptt_coordinator_screen_layout)
class PttCallScreen : AbstractScreen<PttCallPresenter>(), ICoordinator {

    @InjectView(R.id.ptt_coordinator_mic_button)
    private lateinit var mPttButton: ImageView

    @Clickable
    @InjectView(R.id.ptt_coordinator_settings)
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    private lateinit var moreSettings: ImageView

    @Clickable
    @InjectView(R.id.ptt_coordinator_mute)
    private lateinit var mMuteButton: ImageView

    @InjectView(R.id.ptt_coordinator_mic_halo)
    private lateinit var micHalo: ImageView

    @InjectView(R.id.ptt_coordinator_end_broadcast)
    private lateinit var mPttClose: Button

    @InjectView(R.id.ptt_coordinator_call_head)
    private lateinit var pttCallHead: ImageView

    @InjectView(R.id.ptt_coordinator_two_way_call)
    internal lateinit var twoWayCall: ImageView

    @InjectView(R.id.ptt_coordinator_main_text)
    private lateinit var mMainText: TextView

    @InjectView(R.id.ptt_coordinator_status)
    private lateinit var mSubText: TextView

    @Clickable
    @InjectView(R.id.ptt_coordinator_volume_slider)
    private lateinit var volumeSlider: PttVolumeSlider

    /**
     * Dialog ids passed to showDialog and matched in createDialog; they must differ from each
     * other and from any id super.createDialog handles, or the other dialog would never be
     * reached.
     */
    private val MUTE_DIALOG = 1

    private val MISSING_DRAW_OVER_APPS_DIALOG = 2

    private val AUDIO_DEVICE_CHOICE = 3

    /**
     * One Navigation instance backs both flow() and flow2().
     */
    private val mNavigation = Navigation()
    private val permissionChecker get() = BriaGraph.permissionChecker
    private val pushToTalk get() = BriaGraph.pushToTalk
    private val pttService get() = BriaGraph.pttService
    /**
     * Built at construction, so the pushToTalk and pttService getters are read once here and the
     * status helper keeps those instances.
     */
    private val pttConnectionStatus = PttConnectionStatus(
            PttConnectionStatusCallbacks(BriaGraph), pushToTalk, pttService
    )
    /**
     * Intermediate drag values are only logged; the presenter is told the volume only through
     * adjusted.
     */
    private val volumeSliderCallback = object : PttVolumeSlider.Callback {
        override fun adjusting(volumeZeroToOne: Float) {
            Log.inDebug(TAG, "Adjusting ptt volume: $volumeZeroToOne")
        }

        override fun adjusted(volumeZeroToOne: Float) {
            Log.d(TAG, "Adjusted ptt volume to: $volumeZeroToOne")
            presenter.volumeAdjustedBySlider(volumeZeroToOne)
        }
    }

    override fun getPresenterClass(): Class<PttCallPresenter> {
        return PttCallPresenter::class.java
    }

    /**
     * Presenter events are only logged; none changes the screen.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val message = "OnPresenterEvent %s".format(event)
        Log.d(TAG, message)
    }

    override fun flow(): INavigationFlow.NavigationProxy {
        return INavigationFlow.NavigationProxy(mNavigation)
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(bundle)
    }

    /**
     * Returns a new set holding only this screen's descriptor on each call.
     */
    override fun getVisibleScreens(): MutableSet<IScreenEnum> {
        val set = HashSet<IScreenEnum>()
        set.add(mDescriptor)
        return set
    }

    /**
     * Held in a field so a strong reference lasts as long as the screen, since it is registered
     * only through attachWeakObserver.
     */
    private val mCloseDialogObserver = CloseDialogObserver(this)

    override fun flow2(): INavigationFlow = mNavigation

    /**
     * Maps each session to a (visible, text) pair for the title: None gives (false, ""), a channel
     * gives its channelId, and a one-to-one session gives the caller name, e.g. blank displayName
     * with username "bob" gives (true, "bob").
     */
    private fun getMainTextObservable() =
            presenter.pttConversations.sessionObservable.map { state ->
                when (state) {
                    PttConversations.PttSession.None -> {
                        Pair(false, "")
                    }
                    is PttConversations.PttSession.Some -> {
                        Pair(
                                true, when (val kind = state.sessionKind) {
                            is PttConversations.PttSession.Some.SessionKind.Channel -> kind.channelId
                            is PttConversations.PttSession.Some.SessionKind.OneToOne -> getCallerNameForDisplay(
                                    kind.identity
                            )
                        }
                        )
                    }
                }
            }

    /**
     * Maps each session to a (visible, text) pair for the status line; a Tentative session is
     * hidden for both kinds, and only Ongoing states can show text.
     */
    private fun getSubTextObservable() =
            presenter.pttConversations.sessionObservable.map { state ->
                when (state) {
                    PttConversations.PttSession.None -> {
                        Pair(
                                false, ""
                        )
                    }
                    is PttConversations.PttSession.Some.Tentative -> when (state.sessionKind) {
                        is PttConversations.PttSession.Some.SessionKind.Channel ->
                            Pair(false, "")
                        is PttConversations.PttSession.Some.SessionKind.OneToOne ->
                            Pair(false, "")
                    }
                    is PttConversations.PttSession.Some.Ongoing -> when (state.state) {
                        // Idle shows nothing; Initiated shows the connecting message.
                        PttConversations.PttSession.Some.Ongoing.State.Idle -> Pair(false, "")
                        PttConversations.PttSession.Some.Ongoing.State.Initiated ->
                            Pair(true, activity.getString(R.string.tPttConnecting))
                        // When Active, the outgoing side is prompted to press and hold, and the
                        // incoming side names who is talking; if both displayName and username are
                        // blank, the line is hidden rather than filling the template with an empty
                        // name.
                        PttConversations.PttSession.Some.Ongoing.State.Active -> when (val direction = state.direction) {
                            is PttConversations.PttSession.Some.Ongoing.Direction.Outgoing ->
                                Pair(
                                        true, activity.getString(R.string.tPttPressAndHoldToTalk)
                                )
                            is PttConversations.PttSession.Some.Ongoing.Direction.Incoming ->
                                if (getCallerNameForDisplay(direction.identity).isNotEmpty()) {
                                    Pair(
                                            true, activity.getString(
                                            R.string.tPttUserIsTalking, getCallerNameForDisplay(
                                            direction.identity
                                    )
                                    )
                                    )
                                } else {
                                    Pair(false, "")
                                }
                        }
                        // Talking follows the same incoming rule as Active; the outgoing side sees
                        // the speak-now prompt instead.
                        PttConversations.PttSession.Some.Ongoing.State.Talking -> when (val direction = state.direction) {
                            PttConversations.PttSession.Some.Ongoing.Direction.Outgoing ->
                                Pair(
                                        true, activity.getString(R.string.tPttSpeakNow)
                                )
                            is PttConversations.PttSession.Some.Ongoing.Direction.Incoming -> {
                                val speakerName = getCallerNameForDisplay(direction.identity)
                                if (speakerName.isNotEmpty()) {
                                    Pair(
                                            true, activity.getString(
                                            R.string.tPttUserIsTalking, getCallerNameForDisplay(
                                            direction.identity
                                    )
                                    )
                                    )
                                } else {
                                    Pair(false, "")
                                }
                            }
                        }
                        // Ending is the only Ongoing state that shows the disconnecting message.
                        PttConversations.PttSession.Some.Ongoing.State.Ending ->
                            Pair(
                                    true, activity.getString(R.string.tPttDisconnecting)
                            )
                    }
                }
            }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        volumeSlider.callback = volumeSliderCallback
        // Initial sync, so the slider shows the current level before the first start.
        updateVolumeSliderFromAudioManager()
        // The status image is looked up in mLayout because it has no injected field.
        pttConnectionStatus.onCreate(mLayout.findViewById(R.id.ptt_connection_status_image))
        presenter.pttCallHead.notifyPttActivityVisible(true)
        presenter.pttConversations.closeDialogObservable.attachWeakObserver(mCloseDialogObserver)
        // The hold/release listener turns raw touches on the mic button into Hold and Release
        // events, which become engage and disengage calls.
        mPttButton.setOnTouchListener(PttTouchEventListenerToHoldRelease {
            handleTouch(it)
        })
        // Finishing happens before the session is terminated; both run on every press.
        mPttClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.d(TAG, "Close button pressed.")
                finishActivity()
                presenter.pttConversations.terminateSession()
            }
        })
        pttCallHead.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.d(TAG, "Minimize button pressed.")
                // blockingFirst waits for the first emission, so this is a snapshot of the current
                // session only if sessionObservable emits on subscription; otherwise the UI thread
                // waits here.
                val session = presenter.pttConversations.sessionObservable.blockingFirst()
                // Minimizing is refused while the local user is transmitting.
                if (session.isLocalUserTalking) {
                    Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                    return
                }
                showCallHead()
            }
        })
    }

    private fun handleTouch(event: PttTouchEventListenerToHoldRelease.Event) {
        when (event) {
            PttTouchEventListenerToHoldRelease.Event.Release -> tapRelease()
            PttTouchEventListenerToHoldRelease.Event.Hold -> tapHold()
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        pttConnectionStatus.onStart(mStartStopDisposables)
        presenter.onStart()
        // Reported again on every start because onStop reports false.
        presenter.pttCallHead.notifyPttActivityVisible(true)
        // The mic image lookup runs on the computation scheduler, and only the assignment to the
        // halo and button views is moved back to the main thread.
        presenter
                .pttConversations
                .sessionObservable
                .observeOn(Schedulers.computation())
                .map {
                    it.mapForMicButton(
                            presenter.xmppBuddies,
                            MicButtonImageLookup(BriaGraph)
                    )
                }
                .observeOn(mainThread())
                .subscribe(
                        Consumer { setImages ->
                            setImages.assignImagesToButtons(
                                    micHalo,
                                    mPttButton,
                                    GlideApp.with(activity)
                            )
                        },
                        Consumer<Throwable> { Log.e(TAG, it) }
                )
                .addTo(mStartStopDisposables)


        // INVISIBLE rather than GONE keeps the view's space, so the layout doesn't shift when the
        // title hides.
        getMainTextObservable()
                .observeOn(mainThread())
                .subscribe(
                        Consumer { state ->
                            mMainText.visibility = when (state.first) {
                                true -> View.VISIBLE
                                false -> View.INVISIBLE
                            }
                            mMainText.text = state.second
                            mMainText.contentDescription = state.second
                            // The selection event prompts accessibility services to pick up the
                            // new title.
                            mMainText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                        },
                        Consumer<Throwable> { e -> Log.e(TAG, e) }
                )
                .addTo(mStartStopDisposables)

        // Same rendering as the title, applied to the status line.
        getSubTextObservable()
                .observeOn(mainThread())
                .subscribe(
                        Consumer { state ->
                            mSubText.visibility = when (state.first) {
                                true -> View.VISIBLE
                                false -> View.INVISIBLE
                            }
                            mSubText.text = state.second
                            mSubText.contentDescription = state.second
                            mSubText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                        },
                        Consumer<Throwable> { e -> Log.e(TAG, e) }
                )
                .addTo(mStartStopDisposables)

        // Mute availability is read once per start, not observed.
        mMuteButton.setVisible(presenter.isMuteAllowed)
        presenter
                .callHeadsButtonVisible
                .subscribeOnStart(mStartStopDisposables) { pttCallHead.setVisible(it) }
        // Swaps the mute icon whenever the muted state changes.
        presenter
                .pttMute
                .isMutedObservable
                .observeOn(mainThread())
                .subscribe(
                        Consumer { mMuteButton.setImageResource(
                                when (it) { true -> R.drawable.ic_ptt_toolbar_muted
                                    false -> R.drawable.ic_ptt_toolbar_mute }) },
                        Consumer<Throwable> { e -> Log.e(TAG, e) }
                )
                .addTo(mStartStopDisposables)
        // TwoWayCallConsumer shows or hides the two-way-call button from each optional SIP URI.
        presenter
                .sipUriForTwoWayCall
                .observeOn(mainThread())
                .subscribe(TwoWayCallConsumer(this), Consumer<Throwable> { e -> Log.e(TAG, e) })
                .addTo(mStartStopDisposables)

        // Resynced because the volume may have changed while the screen was stopped.
        updateVolumeSliderFromAudioManager()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.pttCallHead.notifyPttActivityVisible(false)
        // Snapshot of the session at stop time, read with the same blockingFirst caveat as the
        // minimize button.
        presenter
                .pttConversations.sessionObservable.blockingFirst().let {
                    val message = "ptt session is active ${it.isPttSessionActive}"
                    Log.d(TAG, message)
                    // Only when call heads can't be shown and a session is active is an in-call
                    // notification posted, titled with the current main text.
                    if (pushToTalk.canShowCallHeads.not() && it.isPttSessionActive) {
                        BriaGraph.notificationPtt.showInCallNotification(mMainText.text.toString())
                    }
                }

        Log.d(TAG, "onStop")
        // Once the screen stops, a hold started on the mic button can't deliver its Release, so a
        // soft-tap engagement is ended here instead of being left open.
        if (presenter.pttConversations.userEngagementForm == UserEngagementForm.SoftTap) {
            presenter.pttConversations.handleUserDisengaged(UserEngagementForm.SoftTap)
        }
    }

    /**
     * When navigation can't go back, the activity finishes and MainActivity is started; the press
     * is always reported as handled.
     */
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        if (!flow().goBack()) {
            activity.finish()
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }
        return true
    }

    /**
     * finishAndRemoveTask also drops the task from recents; close, minimize and a granted overlay
     * permission all end the screen through here.
     */
    fun finishActivity() {
        Log.d(TAG, "Hide ptt screen")
        activity.finishAndRemoveTask()
    }

    private fun tapRelease() {
        Log.d(TAG, "tapRelease")
        presenter.pttConversations.handleUserDisengaged(UserEngagementForm.SoftTap)
    }

    /**
     * Without RECORD_AUDIO the permission is requested and the hold is dropped, so the user must
     * press again after granting.
     */
    private fun tapHold() {
        Log.d(TAG, "tapHold")
        if (!PermissionHandler.checkPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            Log.d(TAG, "Microphone permission is missing.")
            requestPermission(
                Manifest.permission.RECORD_AUDIO,
                302,
                getString(R.string.tMicrophonePermission)
            )
            return
        }
        presenter.pttConversations.handleUserEngaged(UserEngagementForm.SoftTap)
    }

    /**
     * Falls back to username when displayName is blank, e.g. displayName " " with username "amy"
     * gives "amy".
     */
    private fun getCallerNameForDisplay(identity: PttIdentity): String {
        return if (identity.displayName.isBlank()) {
            identity.username
        } else {
            identity.displayName
        }
    }

    /**
     * A mute tap while the local user is talking returns early and so also skips super.onClick;
     * when muted, one tap unmutes directly, while muting goes through the choices dialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ptt_coordinator_mute -> {
                Log.d(TAG, "Mute button pressed.")
                val session = presenter.pttConversations.sessionObservable.blockingFirst()
                if (session.isLocalUserTalking) {
                    Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                    return
                }
                if (presenter.pttMute.isMuted) {
                    presenter.pttMute.unmute()
                } else {
                    showDialog(MUTE_DIALOG)
                }
            }
            R.id.ptt_coordinator_settings -> {
                Log.d(TAG, "Settings button pressed.")
                showDialog(AUDIO_DEVICE_CHOICE)
            }
        }
        super.onClick(v)
    }

    /**
     * The mute and audio-device dialogs host screens inside a ScreenHolderDialog; the overlay
     * dialog's grant button opens the system settings screen, whose result comes back to
     * onActivityResult.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog {
        return when (which) {
            MUTE_DIALOG -> {
                ScreenHolderDialog.builder(activity).screen(EPttScreenList.PTT_MUTE_CHOICES)
                        .style(8).bundle(data).build()
            }
            AUDIO_DEVICE_CHOICE -> {
                ScreenHolderDialog.builder(activity).screen(EPttScreenList.PTT_AUDIO_DEVICE_CHOICE)
                        .style(8).bundle(data).build()
            }
            MISSING_DRAW_OVER_APPS_DIALOG -> {
                AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.tPttDrawOverOtherAppsPermissionIsMissing))
                        .setCancelable(true)
                        .setPositiveButton(
                                R.string.tGrant
                        ) { _, _ ->
                            showManageOverlayPermissionActivity(
                                    activity,
                                    MANAGE_OVERLAY_PERMISSION_REQUEST_CODE
                            )
                        }
                        .setNegativeButton(R.string.tDismiss) { dialog, _ -> dialog.dismiss() }
                        .create()
            }
            else -> {
                super.createDialog(which, data)
            }
        }
    }

    /**
     * Minimizing needs the draw-over-apps permission; with it the activity finishes, and without
     * it the user is asked to grant it.
     */
    private fun showCallHead() {
        if (permissionChecker.specialPermissions.canDrawOverlays()) {
            finishActivity()
        } else {
            showDialog(MISSING_DRAW_OVER_APPS_DIALOG)
        }
    }

    /**
     * The permission is checked again directly rather than trusting resultCode, and only a grant
     * closes the screen.
     */
    override fun onActivityResult(a: Activity, requestCode: Int, resultCode: Int, i: Intent?) {
        super.onActivityResult(a, requestCode, resultCode, i)
        Log.d(TAG, "onActivityResult")
        if (requestCode == MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (permissionChecker.specialPermissions.canDrawOverlays()) {
                Log.d(TAG, "Granted.")
                finishActivity()
            } else {
                Log.d(TAG, "Still not available.")
            }
        }
    }

    /**
     * The audio-device subscription is created at construction and disposed only here, so unlike
     * the start/stop subscriptions it stays active while the screen is stopped.
     */
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        userAudioOutputDisposable.dispose()
    }

    private fun updateVolumeSliderFromAudioManager() {
        volumeSlider.volumeZeroToOne = presenter.volumeZeroToOneForSlider
    }

    /**
     * Volume keys resync the slider; returning false leaves the key unconsumed, so it still
     * reaches the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                Log.d(TAG, "onKey volume Up/Down clicked")
                updateVolumeSliderFromAudioManager()
                //return true to prevent system drawing volume change.
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Subscribed at construction: a burst of device changes within 100 ms leads to one resync
     * after the last, delivered on the main thread because it writes the slider.
     */
    private val userAudioOutputDisposable = BriaGraph
            .pttAudioDevice
            .deviceSelectedByUserChanged
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { updateVolumeSliderFromAudioManager() }, Consumer<Throwable> { Log.e(TAG, it) })

    override fun getIntentHandler(): AbstractIntentHandler? {
        return null
    }

    override fun getTitle(): String {
        return ""
    }

    /**
     * Navigation keeps no screen stack: goBack always reports false and goUp reports true.
     */
    inner class Navigation : INavigationFlow {

        override fun goTo(screenEnum: IScreenEnum, bundle: Bundle?) {
            throw NotImplementedError()
        }

        override fun goToReplaceTop(screenEnum: IScreenEnum, bundle: Bundle?) {
            goTo(screenEnum, bundle)
        }

        override fun goBack(bundle: Bundle?) = false

        override fun goUp(bundle: Bundle?) = true
    }
}
