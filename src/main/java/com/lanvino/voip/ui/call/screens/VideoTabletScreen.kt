/*
 * Shows a call's local video, remote video and screen share as previews in draggable containers on
 * a tablet, and reports the remote and screen share maximized states to the tablet call
 * coordinator screen. onCreate prepares the surfaces and the screen share WebView, and it waits
 * for the first layout before restoring where the local preview sits. onStart subscribes to the
 * position stream of each container that is a DragDropFrameLayout. Each drag event writes position
 * and maximized state into the presenter's ViewProperties, which are looked up by view id.
 * applyViewProperties pushes those properties back onto views, and onStop clears the subscriptions
 * and saves the local preview position.
 */
package com.lanvino.voip.ui.call.screens

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawable
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorText
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.DragDropFrameLayout
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.helpers.ViewProperties
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter.MediaPreview
import com.lanvino.voip.ui.call.presenters.VideoTabletScreenPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * TabletScreen for video preview only
 */
@Layout(R.layout.call_activity_video_screen_v2)
class VideoTabletScreen : AbstractCallScreen<VideoTabletScreenPresenter>() {

    companion object {
        /**
         * When a received Bundle holds true under this key, onNewMessage replies to the sender
         * with the current maximized states; a missing key counts as false.
         */
        const val KEY_PREVIEW_STATES_REQUEST = "KEY_PREVIEW_STATES_REQUEST"
    }

    /**
     * Holds the drag position subscriptions made in onStart; onStop clears them, so no drag
     * handler runs while the screen is stopped.
     */
    private val mDisposables = CompositeDisposable()

    // ====================
    // VIEW INJECTION
    // ====================
    @Clickable
    @InjectView(R.id.video_screen_container)
    var mContainer: RelativeLayout? = null

    // Info bars
    @InjectView(R.id.video_screen_bars_container)
    var mInfoBarsContainer: ViewGroup? = null

    @InjectView(R.id.call_screen_account_bar)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    @ColorText(ESetting.ColorCallText)
    var mInfoBarsAccount: TextView? = null

    @InjectView(R.id.call_screen_encrypted_img)
    var mInfoBarsEncrypted: ImageView? = null

    // Picture container
    @InjectView(R.id.call_screen_avatar)
    var mAvatar: ImageView? = null

    @InjectView(R.id.call_screen_avatar_status_container)
    var mAvatarStatusContainer: ViewGroup? = null

    // Local video container
    @Clickable
    @InjectView(R.id.video_screen_local_container)
    var mLocalVideoContainer: ViewGroup? = null

    // Remote video container
    @Clickable
    @InjectView(R.id.call_screen_remote_video_container)
    var mRemoteVideoContainer: ViewGroup? = null

    // Screen share
    @Clickable
    @InjectView(R.id.video_screen_screenshare_container)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    var mScreenshareContainer: ViewGroup? = null

    /**
     * Its zoom settings are switched on or off in applyViewProperties to follow the screen share
     * container's maximized state.
     */
    @InjectView(R.id.video_screen_screenshare)
    var mScreenshare: WebView? = null

    // FPS
    @InjectView(R.id.call_screen_fps)
    var mFps: TextView? = null

    //Call quality indicator
    @InjectView(R.id.call_screen_call_quality_layout)
    @ColorBackgroundDrawable(ESetting.ColorCallBackground)
    var mCallQualityContainer: ViewGroup? = null

    @InjectView(R.id.call_screen_call_quality_text)
    var mCallQualityText: TextView? = null
    @InjectView(R.id.call_screen_call_quality_icon)
    var mCallQualityIcon: ImageView? = null

    // Status bars
    @InjectView(R.id.call_screen_waiting_video_bar)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    @ColorText(ESetting.ColorCallText)
    var mWaitingVideo: TextView? = null

    @InjectView(R.id.call_screen_not_sending_video_bar)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    @ColorText(ESetting.ColorCallText)
    var mNotSendingVideo: TextView? = null

    @InjectView(R.id.call_screen_conf_participants)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    @ColorText(ESetting.ColorCallText)
    var mCallConferenceParticipants: TextView? = null

    // Collab overlay
    @InjectView(R.id.collab_overlay_container)
    var mCollabOverlayContainer: ViewGroup? = null

    @InjectView(R.id.collab_overlay_status_icon)
    var mCollabStatusIcon: ImageView? = null

    @InjectView(R.id.collab_overlay_status_title)
    var mCollabStatusTitle: TextView? = null

    @InjectView(R.id.collab_overlay_status_subtitle)
    var mCollabStatusSubtitle: TextView? = null

    /**
     * Besides a direct tap, it is clicked in code from onClick when the local container is tapped.
     */
    @Clickable
    @InjectView(R.id.video_screen_tap_to_send_video)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    @ColorText(ESetting.ColorCallText)
    var mTapToSend: TextView? = null

    // =====================
    // LIFECYCLE ROUTING
    // =====================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The surfaces and the screen share view are set up before the restore step;
        // mScreenshare!! throws if the view was not injected.
        setupLocalVideoSurface()
        setupRemoteVideoSurface()
        setupScreenShare(mScreenshare!!)
        // This only registers a layout listener, because the container's width and height are
        // still zero before the first layout pass.
        restoreLocalPreviewLocation()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // On a view properties update, the local surface is set up again before the base class
        // handles the event.
        if (event.type === AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED) setupLocalVideoSurface()
        super.onPresenterEvent(event)
        debug("Presenter event! " + event.type + ": " + event.data)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Set up again on every start, because onStop removes all child views of the remote
        // container.
        setupRemoteVideoSurface()
        // Only containers that are DragDropFrameLayout instances have a position stream, so any
        // other container type gets no subscription.
        if (mLocalVideoContainer is DragDropFrameLayout) {
            mDisposables.add(subscribeToPositionListener(mLocalVideoContainer as DragDropFrameLayout, createDefaultConsumer()))
        }
        if (mRemoteVideoContainer is DragDropFrameLayout) {
            mDisposables.add(subscribeToPositionListener(mRemoteVideoContainer as DragDropFrameLayout, createDefaultConsumer()))
        }
        if (mScreenshareContainer is DragDropFrameLayout) {
            mDisposables.add(subscribeToPositionListener(mScreenshareContainer as DragDropFrameLayout, createDefaultConsumer()))
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // This detaches the remote surface; onStart attaches it again through
        // setupRemoteVideoSurface.
        mRemoteVideoContainer!!.removeAllViews()
        // CompositeDisposable.clear() cancels the subscriptions made in onStart and leaves the
        // composite usable, so a later onStart on this same instance can add new ones.
        mDisposables.clear()
        // Runs after the subscriptions are cleared, so no late drag event can move the preview
        // after the save. The container size is passed with the local x and y.
        presenter.saveLastScreenPreviewLocation(mContainer!!.width, mContainer!!.height, mLocalVideoContainer!!.x, mLocalVideoContainer!!.y)
    }

    override fun onNewMessage(b: Bundle, sender: IScreenEnum) {
        super.onNewMessage(b, sender)
        if (b.getBoolean(KEY_PREVIEW_STATES_REQUEST, false)) {
            sendPreviewStatusMessageTo(sender)
        }
        // Only messages from the coordinator trigger updates. For each preview key present in the
        // Bundle, whatever its value, the presenter is asked to update both the container and its
        // inner view.
        if (sender === ECallScreenList.CALL_COORDINATOR_TABLET) {
            if (b.containsKey(MediaPreview.VIDEO_LOCAL.key)) {
                presenter.requestViewPropertiesUpdate(R.id.video_screen_local_container, R.id.local_video_surface)
            }
            if (b.containsKey(MediaPreview.VIDEO_REMOTE.key)) {
                presenter.requestViewPropertiesUpdate(R.id.call_screen_remote_video_container, R.id.remote_video_surface)
            }
            if (b.containsKey(MediaPreview.SCREENSHARE.key)) {
                presenter.requestViewPropertiesUpdate(R.id.video_screen_screenshare_container, R.id.video_screen_screenshare)
            }
        }
    }

    // =====================
    // VIEW LOGIC
    // =====================

    private fun restoreLocalPreviewLocation() {
        // The listener removes itself on its first call, so the restore runs once, with the
        // container's measured size.
        val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mContainer!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                presenter.restoreLocalPreviewLocation(mContainer!!.width, mContainer!!.height)
            }
        }
        mContainer!!.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    override fun getRemoteVideoContainer(): ViewGroup? {
        return mRemoteVideoContainer
    }

    override fun getLocalVideoContainer(): ViewGroup? {
        return mLocalVideoContainer
    }

    override fun getTapToSendView(): View? {
        return mTapToSend
    }

    fun sendPreviewStatusMessageTo(where: IScreenEnum) {
        val message = Bundle()
        // The message carries only the remote and screen share flags; the local preview's state is
        // not sent.
        message.putBoolean(MediaPreview.VIDEO_REMOTE.key, presenter.getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).isMaximized)
        message.putBoolean(MediaPreview.SCREENSHARE.key, presenter.getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).isMaximized)
        sendMessage(message, where)
    }

    private fun subscribeToPositionListener(layout: DragDropFrameLayout, consumer: Consumer<DragDropFrameLayout.OnPositionChangedEvent>): Disposable {
        // throttleFirst lets through the first event of each 20 ms window and drops the rest. For
        // example, events at 0, 5 and 25 ms give 0 and 25. The results are then moved to the main
        // thread, because the consumer changes views and sends messages.
        return layout.positionObservable
                .throttleFirst(20, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer)
    }

    // Stores the dragged position and maximized state, notifying the coordinator when the state changed
    private fun createDefaultConsumer(): Consumer<DragDropFrameLayout.OnPositionChangedEvent> {
        // Properties are found by the id of the container that fired the event. The coordinator is
        // told only when isUpdated is true after the maximized flag is set. The positions are
        // stored afterwards in every case.
        return Consumer { event ->
            val properties = presenter
                    .getViewProperties(event.origin.id)
                    .setMaximized(event.isMaximized)
            if (properties.isUpdated) {
                sendPreviewStatusMessageTo(ECallScreenList.CALL_COORDINATOR_TABLET)
            }
            properties.setNextAbsolutePosition(event.nextPosition).setAbsolutePosition(event.currentPosition)
        }
    }

    //====================
    // VIEW PROPERTIES
    //====================
    override fun getInitialViewProperties(): MutableList<ViewProperties> {
        // Each surface gets a fixed id before it is wrapped, so later lookups by
        // R.id.local_video_surface or R.id.remote_video_surface find these properties. A surface
        // the presenter returns as null is skipped.
        val initialViewProperties = super.getInitialViewProperties()
        presenter.getLocalVideoSurface()?.let {
            it.id = R.id.local_video_surface
            initialViewProperties.add(ViewProperties(it))
        }
        presenter.getRemoteVideoSurface()?.let {
            it.id = R.id.remote_video_surface
            initialViewProperties.add(ViewProperties(it))
        }
        return initialViewProperties
    }

    override fun applyViewProperties(viewId: Int) {
        val viewProperties = presenter.getViewProperties(viewId)

        when (viewId) {
            // The base class applies the container properties first. Then the local container is
            // raised, then the info bars, so the bars end up above everything and the local
            // preview above the other previews. The coordinator is told the states on every apply,
            // even when nothing changed.
            R.id.video_screen_local_container, R.id.call_screen_remote_video_container, R.id.video_screen_screenshare_container -> {
                super.applyViewProperties(viewId)
                mLocalVideoContainer!!.bringToFront()
                mInfoBarsContainer!!.bringToFront()
                sendPreviewStatusMessageTo(ECallScreenList.CALL_COORDINATOR_TABLET)
                // Zoom is turned on only for a visible, maximized screen share. While it is
                // hidden, its previous zoom settings stay as they were.
                if (viewId == R.id.video_screen_screenshare_container && viewProperties.visibility == View.VISIBLE) {
                    val shouldEnableZoom = viewProperties.isMaximized
                    mScreenshare!!.settings.setSupportZoom(shouldEnableZoom)
                    mScreenshare!!.settings.displayZoomControls = shouldEnableZoom
                    mScreenshare!!.settings.builtInZoomControls = shouldEnableZoom
                }
            }
            R.id.local_video_surface -> {
                setupLocalVideoSurface()
                // The surface is set up before the properties are applied; the !! throws if no
                // local surface exists.
                viewProperties.apply(getLocalVideoSurface()!!)
            }
            R.id.remote_video_surface -> {
                setupRemoteVideoSurface()
                // Here the surface comes from the presenter rather than from the screen; the !!
                // throws if it is null.
                viewProperties.apply(presenter.getRemoteVideoSurface()!!)
            }
            else -> super.applyViewProperties(viewId)
        }
    }

    // =====================
    // CLICK HANDLERS
    // =====================
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.video_screen_local_container -> {
                // Two checks must both pass: the real view must be visible, and the visibility
                // stored in the presenter must be VISIBLE. Only then is a click simulated on the
                // tap-to-send view.
                if (mTapToSend!!.visibility == View.VISIBLE) {
                    val tapToSendVisibility = presenter.getViewProperties(mTapToSend!!.id).visibility
                    if (tapToSendVisibility == View.VISIBLE) {
                        mTapToSend!!.performClick()
                    }
                }
            }
            // Tapping the remote preview minimizes the screen share, and tapping the screen share
            // minimizes the remote preview, but only when the other container is draggable.
            R.id.call_screen_remote_video_container -> {
                val screenshareContainer = mScreenshareContainer
                if (screenshareContainer is DragDropFrameLayout) {
                    screenshareContainer.minimize()
                }
            }
            R.id.video_screen_screenshare_container -> {
                // The is check fails for null, so a missing remote container does nothing.
                getRemoteVideoContainer().let {
                    if (it is DragDropFrameLayout)
                        it.minimize()
                }
            }
        }
    }

    /**
     * Returns the presenter class that this screen works with.
     */
    override fun getPresenterClass(): Class<out VideoTabletScreenPresenter> {
        return VideoTabletScreenPresenter::class.java
    }

}
