/*
 * Runs the phone call UI as a two-page ViewPager (CALL and VIDEO screens). A screenshare WebView
 * and a remote video container sit on top of the pager, and this class applies the presenter's
 * stored view properties to them. onCreate builds the pager adapter and subscribes to drag events
 * of the media switch. onStart attaches the page and touch listeners and syncs the page set, and
 * onStop detaches them again; onDestroy disposes the drag subscription and cleans the adapter. The
 * presenter holds the current page, the page info, zoom state and per-view properties. Messages
 * from the video screen and clicks on the switches update the presenter and forward the zoom flag
 * to the child screens with sendMessage.
 */
package com.lanvino.voip.ui.call.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.DragDropFrameLayout
import com.lanvino.common.uireusable.ScreenPagerAdapter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.helpers.ViewProperties
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * Generic over its presenter so subclasses can supply a presenter that extends
 * CallPhoneCoordinatorPresenter; getPresenterClass still returns the base class.
 */
@Layout(R.layout.call_activity_coordinator_v2)
open class CallPhoneCoordinatorScreen<Presenter : CallPhoneCoordinatorPresenter> :
    AbstractCallCoordinatorScreen<Presenter>() {
    @InjectView(R.id.call_swipe_container_layout)
    private lateinit var container: ViewGroup

    @InjectView(R.id.call_screen_view_pager)
    private lateinit var viewPager: ViewPager

    @InjectView(R.id.call_screen_page_indicator)
    private lateinit var pageIndicator: TwoStateImageView

    /**
     * Receives raw touches in onStart; mPagerTouchListener decides whether the screenshare WebView
     * or the ViewPager gets them.
     */
    @InjectView(R.id.call_screen_touch_interceptor)
    private lateinit var touchInterceptor: View

    @InjectView(R.id.video_screen_screenshare_container)
    private lateinit var screenShareContainer: ViewGroup

    /**
     * Configured by setupScreenShare in onCreate; its zoom settings are switched on and off in
     * applyViewProperties together with the container's visibility.
     */
    @InjectView(R.id.video_screen_screenshare)
    private lateinit var screenShare: WebView

    /**
     * Returned by getRemoteVideoContainer and emptied in onStop.
     */
    @InjectView(R.id.call_screen_remote_video_container)
    private lateinit var remoteVideoContainer: ViewGroup

    /**
     * Loaded in onStart and again whenever the presenter reports CONTACT_PHOTO_LOADED.
     */
    @InjectView(R.id.call_screen_avatar)
    private lateinit var avatar: ImageView

    @InjectView(R.id.collab_overlay_container)
    private lateinit var collabOverlayContainer: ViewGroup

    @InjectView(R.id.collab_overlay_status_icon)
    private lateinit var collabStatusIcon: ImageView

    @InjectView(R.id.collab_overlay_status_title)
    private lateinit var collabStatusTitle: TextView

    @InjectView(R.id.collab_overlay_status_subtitle)
    private lateinit var collabStatusSubtitle: TextView

    @Clickable
    @InjectView(R.id.video_screen_screenshare_zoom_switch)
    private lateinit var screenShareZoomSwitch: ViewGroup

    @InjectView(R.id.video_screen_screenshare_zoom_switch_image)
    private lateinit var screenShareZoomSwitchImage: ImageView

    /**
     * Switches between the screenshare and the remote video preview
     */
    @Clickable
    @InjectView(R.id.video_screen_vccs_media_switch)
    private lateinit var mediaSwitchContainer: ViewGroup

    @InjectView(R.id.video_screen_vccs_media_switch_image)
    private lateinit var mediaSwitchImage: ImageView

    /**
     * Created in onCreate; any method touching it earlier (getActiveScreen, onResume,
     * updateAdapterPageSet) throws UninitializedPropertyAccessException.
     */
    private lateinit var swipeAdapter: ScreenPagerAdapter

    /**
     * Disposed only in onDestroy; with RxJava, anything added after dispose() is disposed
     * immediately.
     */
    private val disposables = CompositeDisposable()

    private val viewPagerOnPageChangeListener: OnPageChangeListener = object : OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
        }

        // Only the idle state is acted on, so intermediate drag and settle states never update the
        // presenter.
        override fun onPageScrollStateChanged(state: Int) {
            // Once the pager settles, store the current page in the presenter
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Any page other than 0 is stored as 1, which matches the at most two pages the
                // adapter is given.
                if (viewPager.currentItem == 0) {
                    presenter.currentPage = 0
                } else {
                    presenter.currentPage = 1
                }
            }
        }
    }

    /**
     * Dispatch touch to appropriate view.
     */
    private val mPagerTouchListener = OnTouchListener { v, event ->
        try {
            (screenShare.visibility == View.VISIBLE && presenter.screenshareZoomActive && screenShare.dispatchTouchEvent(event))
                    || viewPager.dispatchTouchEvent(event)
        } catch (e: Exception) {
            // Reached when dispatch throws; returning false reports the touch as not consumed. In
            // the normal path, the WebView receives the event only while it is visible,
            // screenshare zoom is active and it consumes the event. Otherwise the event falls
            // through to the ViewPager, so paging still works when zoom is off.
            CrashInDebug.with(TAG, e)
            false
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        if (event.type is AbstractCallPresenter.Events) {
            when (event.type) {
                // Reloads the avatar so a photo that arrives after onStart replaces the one loaded
                // there.
                AbstractCallPresenter.Events.CONTACT_PHOTO_LOADED -> presenter!!.getLatestCallAvatar(activity!!).loadInto(avatar)

                else -> {}
            }
        } else if (event.type is CallPhoneCoordinatorPresenter.Events) {
            when (event.type as CallPhoneCoordinatorPresenter.Events) {
                // Skipped while paused; onResume calls updateAdapterPageSet itself, so a page
                // change that arrives during the pause is picked up there.
                CallPhoneCoordinatorPresenter.Events.PAGE_INFO_UPDATED -> if (mScreenManager.getActivityState() !== EActivityState.PAUSED) {
                    updateAdapterPageSet()
                }

                else -> {}
            }
        }
    }

    /**
     * Adds the remote video surface to the base list only when the presenter has one. Its id is
     * set first so that applyViewProperties(R.id.remote_video_surface) reaches the matching
     * branch.
     */
    override fun getInitialViewProperties(): MutableList<ViewProperties> {
        val viewProperties: MutableList<ViewProperties> = super.getInitialViewProperties()
        val remoteVideoSurface = presenter!!.getRemoteVideoSurface()

        if (remoteVideoSurface != null) {
            remoteVideoSurface.id = R.id.remote_video_surface
            viewProperties.add(ViewProperties(remoteVideoSurface as View))
        }

        return viewProperties

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setupScreenShare(screenShare)
        // The adapter starts with both pages; updateAdapterPageSet may later cut it down to CALL
        // alone.
        swipeAdapter = ScreenPagerAdapter(
            mScreenManager, arrayOf<IScreenEnum>(
                ECallScreenList.CALL, ECallScreenList.VIDEO
            ), bundle, false
        )
        // A limit of 1 keeps the neighbouring page alive, so with two pages both screens stay
        // created while swiping.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = swipeAdapter

        // Drag tracking only exists when the layout inflates the switch as a DragDropFrameLayout.
        if (mediaSwitchContainer is DragDropFrameLayout) {
            // throttleFirst lets the first event in each 100 ms window through and drops the rest.
            // observeOn moves the presenter update onto the main thread.
            disposables.add(
                (mediaSwitchContainer as DragDropFrameLayout).getPositionObservable()
                    .throttleFirst(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { event ->
                        presenter.getViewProperties(event.origin.id)
                            .setMaximized(event.isMaximized)
                            .setNextAbsolutePosition(event.nextPosition)
                            .setAbsolutePosition(event.currentPosition)
                    })
            )
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        // The listeners set here are removed in onStop, so each start/stop cycle registers them
        // once.
        presenter!!.getLatestCallAvatar(activity!!).loadInto(avatar)
        viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener)
        touchInterceptor.setOnTouchListener(mPagerTouchListener)
        setupRemoteVideoSurface()
        updateAdapterPageSet()
    }

    override fun onResume() {
        super.onResume()

        // Catches up on page info that was ignored while paused, then lets the adapter refresh its
        // screens' states for the page now shown.
        updateAdapterPageSet()
        swipeAdapter.updateScreenStates(viewPager.currentItem)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)

        // Clears the adapter's update listener together with the other listeners removed below.
        swipeAdapter.setOnAdapterUpdateListener(null)
        viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener)
        touchInterceptor.setOnTouchListener(null)
        remoteVideoContainer.removeAllViews()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)

        // The drag listener is subscribed in onCreate, so it is disposed here rather than at stop.
        disposables.dispose()
        // Runs after the base teardown; the adapter must not be used after this.
        swipeAdapter.clean()
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        // Only messages from the VIDEO or VIDEO_TABLET screen are handled here; the base class has
        // already seen every message.
        if ((sender === ECallScreenList.VIDEO) || (sender === ECallScreenList.VIDEO_TABLET)) {
            val hasVideoRemote = message.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.key)
            val hasScreenShare = message.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.key)

            // Either preview key refreshes both previews, because toggling one preview can change
            // the other.
            if (hasVideoRemote || hasScreenShare) {
                // update presenter with view properties now
                presenter.requestViewPropertiesUpdate(
                    AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId,
                    AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.mediaPreviewId)

                presenter.requestViewPropertiesUpdate(
                    AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId,
                    AbstractCallPresenter.MediaPreview.SCREENSHARE.mediaPreviewId)
            } else if (message.containsKey("KEY_MESSAGE_FULLSCREEN_MODE")) {
                // true makes the page indicator VISIBLE and false makes it INVISIBLE. The new
                // value is stored in the presenter and then applied at once.
                val enableFullscreen = message.getBoolean("KEY_MESSAGE_FULLSCREEN_MODE")
                presenter.getViewProperties(R.id.call_screen_page_indicator).setVisibility(if (enableFullscreen) View.VISIBLE else View.INVISIBLE)
                applyViewProperties(R.id.call_screen_page_indicator)
            }
        }
    }

    /**
     * Reads the presenter's stored properties for the id. Some ids need extra steps before or
     * after the base class applies them.
     */
    override fun applyViewProperties(viewId: Int) {
        val vp = presenter.getViewProperties(viewId)

        when (viewId) {
            R.id.video_screen_screenshare_container -> {
                super.applyViewProperties(viewId)
                // Visibility is read after the base has applied it, so this is the state the user
                // now sees.
                val isShowing = vp.getVisibility() == View.VISIBLE

                // When the screenshare becomes visible, a visible remote video preview is toggled
                // off, so the two previews do not show together.
                if (isShowing && presenter.isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE)) {
                    presenter.toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE)
                }
                screenShare.settings.setSupportZoom(isShowing)
                screenShare.settings.displayZoomControls = isShowing
                screenShare.settings.builtInZoomControls = isShowing
            }
            R.id.call_screen_page_indicator -> {
                // hide the indicator in split screen
                val isSplitScreen = AndroidUtils.isInMultiWindowMode(activity!!)
                // In multi-window mode the stored value is forced to GONE before the base applies
                // it. Because it is written into the presenter's properties, it stays GONE until
                // something sets it again.
                if (isSplitScreen) {
                    vp.setVisibility(View.GONE)
                }
                super.applyViewProperties(viewId)
            }
            R.id.remote_video_surface -> {
                // Sets up the surface before applying the properties to the view returned by
                // getRemoteVideoSurface.
                setupRemoteVideoSurface()
                vp.apply(getRemoteVideoSurface() as View)
            }
            else -> super.applyViewProperties(viewId)
        }
    }

    override fun getRemoteVideoContainer(): ViewGroup {
        return remoteVideoContainer
    }

    /**
     * @return the current visible screen in the ViewPager
     */
    override fun getActiveScreen(): IScreenEnum? {
        // Maps the pager's current index to the adapter's screen descriptor; it can be null.
        return swipeAdapter.getScreenDescriptor(viewPager.currentItem)
    }

    override fun setActiveScreen(screenDescriptor: IScreenEnum) {
        // Puts the given screen into the slot of the page currently shown, replacing that page's
        // screen.
        swipeAdapter.putScreen(screenDescriptor, viewPager.currentItem, null)
    }

    override fun getPresenterClass(): Class<Presenter> {
        return CallPhoneCoordinatorPresenter::class.java as Class<Presenter>
    }

    override fun getTitle(): String {
        return "REPORT THIS BUG!"
    }

    //#region Navigation

    override fun flow(): INavigationFlow.NavigationProxy {
        return INavigationFlow.NavigationProxy(this)
    }

    override fun flow2(): INavigationFlow {
        return this
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(bundle)
    }

    //#endregion

    override fun getIntentHandler(): AbstractIntentHandler? {
        // A new handler object is built on each call.
        return object : AbstractIntentHandler(activity, getScreenManager(), this) {
            // Returns true if the intent can be processed now, false if it was put into the intent queue.
            override fun handle(intent: Intent): Boolean {

                // Intents are handled only while the activity is RESUMED and a coordinator exists;
                // otherwise they are queued with the manager and false is returned.
                if (manager!!.activityState === EActivityState.RESUMED && coordinator != null) {

                    Log.i(TAG, "Intent handler - origin: ${intent.getStringExtra("CALL_ACTIVITY_ORIGIN")}")

                    val action = intent.action.toString()
                    when (action) {
                        Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_CALL, Intent.ACTION_CALL_BUTTON, Intent.ACTION_MAIN, Intent.ACTION_CONFIGURATION_CHANGED -> {
                            Log.i(TAG, "Intent handler - recognized intent action: $action")
                            return true
                        }

                        else -> {
                            Log.w(TAG, "Intent handler - unknown intent action: $action")
                            // An unrecognised action counts as handled (true) outside debug mode.
                            // In debug mode it returns false without being queued.
                            return !ClientConfig.get().isDebugMode
                        }
                    }

                }
                manager!!.queuePendingIntent(intent)
                debug("Queued $intent, activity was ${manager!!.activityState}, coordinator was $coordinator")
                return false
            }
        }
    }

    /**
     * Initialize the adapter by looking at pages/screens that must be available
     */
    private fun updateAdapterPageSet() {
        // Exactly two available pages gives CALL and VIDEO; any other count, including 0 or 3,
        // gives CALL alone.
        val pageScreens = presenter.pageInfo
        val visibleScreens = if (pageScreens.availablePages.size == 2)
            arrayOf<IScreenEnum>(
                ECallScreenList.CALL, ECallScreenList.VIDEO
            )
        else arrayOf<IScreenEnum>(ECallScreenList.CALL)

        // Screens are replaced only when the page count changes, so a change between two sets of
        // the same size is not applied here.
        if (swipeAdapter.count != visibleScreens.size) {
            swipeAdapter.setScreens(visibleScreens, null)
        }
        // Posted so the jump happens on a later main-loop pass, after setScreens. currentPage is
        // read when the runnable runs, not when it is posted. false jumps without a smooth scroll.
        viewPager.post(object : Runnable {
            override fun run() {
                viewPager.setCurrentItem(pageScreens.currentPage, false)
            }
        })
    }

    /**
     * @return this coordinator's screen plus the screen shown on the current ViewPager page
     * @see .getActiveScreen for which screen is visible to the user currently
     */
    override fun getVisibleScreens(): Set<IScreenEnum> {
        // Always holds this coordinator's descriptor. It adds the branded CALL screen for page 0
        // or the branded VIDEO screen for page 1, and nothing for any other index.
        val screenSet: MutableSet<IScreenEnum> = HashSet()
        screenSet.add(mDescriptor!!)

        if (viewPager.currentItem == 0) {
            screenSet.add(screenManager!!.getScreenBranding().brand(ECallScreenList.CALL))
        }
        if (viewPager.currentItem == 1) {
            screenSet.add(screenManager!!.getScreenBranding().brand(ECallScreenList.VIDEO))
        }

        return screenSet
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.video_screen_screenshare_zoom_switch -> {
                // The presenter updates the zoom state first. The switch image's properties are
                // then recomputed and applied, and the resulting flag is sent to both child
                // screens.
                presenter.setScreenshareZoomActive()
                presenter.updateViewProperties(R.id.video_screen_screenshare_zoom_switch_image)
                applyViewProperties(R.id.video_screen_screenshare_zoom_switch_image)

                val bundle = Bundle()
                bundle.putBoolean("SCREEN_SHARE_ZOOM_ACTIVE", presenter.screenshareZoomActive)

                sendMessage(bundle, ECallScreenList.VIDEO)
                sendMessage(bundle, ECallScreenList.CALL)
            }
            R.id.video_screen_vccs_media_switch -> {
                // When exactly one preview is visible, the remote video is toggled first, so the
                // two swap. Screenshare shown and video hidden becomes video shown and screenshare
                // hidden. Both hidden shows the screenshare alone. Both visible hides the
                // screenshare and leaves the video.
                if (presenter.isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.SCREENSHARE)
                    != presenter.isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE)
                ) {
                    presenter.toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE)
                }
                presenter.toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.SCREENSHARE)

                val bundle = Bundle()
                bundle.putBoolean("SCREEN_SHARE_ZOOM_ACTIVE", presenter.screenshareZoomActive)
                sendMessage(bundle, ECallScreenList.CALL)
                sendMessage(bundle, ECallScreenList.VIDEO)
            }
        }
        // Runs after the branches above for every click, including ids this class does not handle.
        super.onClick(v)
    }

    companion object {
        private val TAG = CallPhoneCoordinatorScreen::class.java.simpleName
    }
}
