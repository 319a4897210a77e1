/*
 * Runs the video call screen: it binds injected views and turns presenter events into view
 * updates, toolbar menu visibility, dialogs and automatic hiding of the call controls. The
 * presenter owns a ViewProperties record per view id, and applyViewProperties sends the recording
 * indicators and the local video surface through extra handling while the base class handles the
 * rest. While the screen is resumed, a counter advanced by ON_TIMER events hides the toolbar, info
 * bars and footer every FULLSCREEN_TIMEOUT ticks if video or screen share is active. Touches, UI
 * notifications and onPause bring the controls back. Each show or hide also sends the visibility
 * flag to the call coordinator screen, which can send back a screen share zoom state that keeps
 * the footer hidden.
 */
package com.lanvino.voip.ui.call.screens

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
import com.lanvino.common.controller.settings.ESetting.ColorCallBackground
import com.lanvino.common.controller.settings.ESetting.ColorCallText
import com.lanvino.common.customelements.internal.views.BlinkImageView
import com.lanvino.common.customelements.internal.views.Toolbar
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.Optional
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawable
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorImageView
import com.lanvino.common.uiframework.branding.ColorText
import com.lanvino.common.uiframework.branding.ColorToolbarImpl
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.device.Device.EManufacturer
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.helpers.ViewProperties
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter.Events
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter.MediaPreview
import com.lanvino.voip.ui.call.presenters.VideoPhoneScreenPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.HashSet

@Layout(R.layout.call_activity_video_screen_v2)
class VideoPhoneScreen :
    AbstractCallScreen<VideoPhoneScreenPresenter>() {
    @InjectView(R.id.video_screen_container)
    @Clickable
    var mContainer: RelativeLayout? = null

    @InjectView(R.id.call_screen_camera_front_back)
    @ColorImageView(ColorCallText)
    @Clickable
    var mCameraFrontBack: ImageView? = null

    @InjectView(R.id.call_screen_send_video_toggle)
    @Clickable
    var mCameraOnOff: TwoStateImageView? = null

    @InjectView(R.id.call_screen_local_video_toggle)
    @Clickable
    var mLocalVideoToggle: TwoStateImageView? = null

    @InjectView(R.id.call_screen_fps)
    var mFps: TextView? = null

    @InjectView(R.id.call_screen_not_sending_video_bar)
    @ColorBackgroundSolid(ColorCallBackground)
    @ColorText(ColorCallText)
    var mNotSendingVideo: TextView? = null

    @InjectView(R.id.call_screen_waiting_video_bar)
    @ColorBackgroundSolid(ColorCallBackground)
    @ColorText(ColorCallText)
    var mWaitingVideo: TextView? = null

    @InjectView(R.id.call_screen_encrypted_img)
    var mInfoBarsEncrypted: ImageView? = null

    @InjectView(R.id.call_screen_recording_icon)
    var mInfoBarsRecordingIcon: BlinkImageView? = null

    @InjectView(R.id.call_screen_recording_icon_outer)
    var mInfoBarsRecordingIconOuter: ImageView? = null

    @InjectView(R.id.call_screen_recording_icon_layout)
    @ColorBackgroundDrawable(ColorCallBackground)
    var mInfoBarsRecordingLayout: ViewGroup? = null

    @InjectView(R.id.video_screen_tap_to_send_video)
    @ColorBackgroundSolid(ColorCallBackground)
    @ColorText(ColorCallText)
    @Clickable
    var mTapToSend: TextView? = null

    @InjectView(R.id.button_video_mute_vccs_container)
    @Clickable
    private var mVccsMuteContainer: ViewGroup? = null

    @InjectView(R.id.button_video_mute_vccs_icon)
    private var mVccsMuteMainIcon: ImageView? = null

    @InjectView(R.id.button_video_mute_vccs_overlay)
    private var mVccsMuteOverlayIcon: ImageView? = null

    @InjectView(R.id.video_screen_toolbar)
    var mVccsToolbar: Toolbar? = null

    @InjectView(R.id.video_screen_bars_container)
    var mInfoBarsContainer: ViewGroup? = null

    @InjectView(R.id.call_screen_call_quality_layout)
    @ColorBackgroundDrawable(ColorCallBackground)
    var mCallQualityContainer: ViewGroup? = null

    @InjectView(R.id.call_screen_call_quality_icon)
    var mCallQualityIcon: ImageView? = null

    @InjectView(R.id.call_screen_call_quality_text)
    var mCallQualityText: TextView? = null

    @InjectView(R.id.video_screen_footer_container)
    var mFooterContainer: ViewGroup? = null

    @InjectView(R.id.video_screen_vccs_toolbar_container)
    var mCollabToolbarContainer: ViewGroup? = null
    /**
     * Number of ON_TIMER events since the controls were last shown. Controls hide whenever it
     * reaches a multiple of FULLSCREEN_TIMEOUT: after a reset, the 5th tick gives 5 % 5 == 0 and
     * hides them, and the 10th tick tries again.
     */
    private var mHideControlsCounter = 0
    /**
     * Set only between onResume and onPause, so timer ticks advance the hide countdown only while
     * the screen is in the foreground.
     */
    private var mHideControlsOnTimeout = false

    @InjectView(R.id.video_screen_local_container)
    var mLocalVideoContainer: ViewGroup? = null

    @InjectView(R.id.video_screen_hangup)
    @Clickable
    var mVideoHangup: ImageView? = null

    @InjectView(R.id.button_video_mute)
    @Clickable
    var mVideoMute: TwoStateImageView? = null

    @InjectView(R.id.activity_vccs_minibar_part_added)
    private var mNewParticipantsIndicator: TextView? = null

    @InjectView(R.id.activity_vccs_minibar_part_removed)
    private var mLeftParticipantsIndicator: TextView? = null

    @InjectView(R.id.call_activity_minibar_new_im_count)
    private var mUnreadImIndicator: TextView? = null

    @InjectView(R.id.activity_vccs_minibar_part_recording)
    private var mParticipantsRecordingIndicator: BlinkImageView? = null

    @InjectView(R.id.activity_vccs_minibar_part_recording_icon_outer)
    private var mParticipantsNetworkRecordingIndicator: ImageView? = null
    /**
     * The local surface is set up again before super handles a property update, so the surface is
     * in place when the base class processes the same event.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type === Events.VIEW_PROPERTIES_UPDATED) {
            setupLocalVideoSurface()
        }
        super.onPresenterEvent(event)
        // The event data is read as an iterable of updated view ids. any() stops at the first
        // toolbar id, so data [call_screen_fps, video_screen_toolbar] gives true and rebuilds the
        // menu, while data with no toolbar ids skips that work.
        if (event.type === Events.VIEW_PROPERTIES_UPDATED) {
            // reload the toolbar only if one of the updated ids belongs to it
            val foundToolbarId: Boolean = Observable.fromIterable<Int>(
                event.getData() as MutableIterable<Int>?
            )
                .any { id -> TOOLBAR_PROPERTY_IDS.contains(id) }
                .blockingGet()
            if (foundToolbarId) {
                loadCollabToolbar()
            }
        }
        // The counter moves only while auto-hide is enabled; when it is disabled, timer events
        // fall through to the other checks and match none of them.
        if (event.type === Events.ON_TIMER && mHideControlsOnTimeout) {
            // Pre-increment, so the first hide happens on the FULLSCREEN_TIMEOUT-th tick, not on
            // the first one.
            if (++mHideControlsCounter % FULLSCREEN_TIMEOUT == 0) {
                // With neither video nor screen share active, the controls stay up, but the
                // counter keeps counting and is checked again every FULLSCREEN_TIMEOUT ticks.
                if (presenter.isVideoActive() || presenter.isScreenShareActive) {
                    animateCallControls(false)
                }
            }
        } else if (event.type === Events.UI_NOTIFICATION_REQUIRED) {
            // Restarts the countdown so the controls shown next stay up for a full timeout.
            mHideControlsCounter = 0
            animateCallControls(true)
        } else if (event.type === Events.JOIN_LINK_READY) {
            // Class.cast throws if the event data is not a String. The label passed with the text
            // is the collaboration join-link string, and the toast confirms the copy only after
            // the call returns.
            AndroidUtils.copyTextToClipboard(
                getActivity(),
                String::class.java.cast(event.getData()),
                getString(R.string.tCollab_JoinCollabLink)
            )
            toastLong(R.string.tCollab_JoinLinkCopiedToClipboard)
        }
        debug("Presenter event! " + event.type + ": " + event.getData())
    }

    override fun getPresenterClass(): Class<out VideoPhoneScreenPresenter> {
        return VideoPhoneScreenPresenter::class.java
    }

    /**
     * Looked up from BriaGraph on every access, not cached in the screen.
     */
    private val device: Device
        get() = BriaGraph.device

    /**
     * The surface is set up before the toolbar is built; both read presenter view properties by
     * id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLocalVideoSurface()
        loadCollabToolbar()
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Any finger release or cancelled gesture on the root layout resets the countdown and
        // shows the controls. Returning false leaves the touch unconsumed, so the views underneath
        // still get their normal touch handling.
        layout.setOnTouchListener(OnTouchListener { view: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                mHideControlsCounter = 0
                animateCallControls(true)
            }
            false
        })
        // Kept in mStartStopDisposables with the start-scoped subscriptions. It is observed on the
        // main thread because it writes view visibility and text, and errors go to CrashInDebug
        // under this screen's tag.
        mStartStopDisposables.add(
            presenter.unreadImIndicatorObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    mUnreadImIndicator!!.visibility = if (data.isVisible) View.VISIBLE else View.GONE
                    mUnreadImIndicator!!.text = data.text
                }, { e -> CrashInDebug.with(TAG, e) })
        )
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        // Removes the listener set in onStart, so touches after stop no longer reset the
        // countdown.
        layout.setOnTouchListener(null)
    }

    override fun onResume() {
        super.onResume()
        // Only on API level 26 exactly: the stored properties of the local surface are applied
        // again on resume, which undoes the GONE set in onPause on the same level.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getLocalVideoSurface() != null) {
            val viewProperties: ViewProperties =
                presenter.getViewProperties(R.id.local_video_surface)
            viewProperties.apply(getLocalVideoSurface()!!)
        }
        mHideControlsCounter = 0
        // Auto-hide starts with a fresh counter on every resume, so controls stay visible for a
        // full timeout after returning.
        mHideControlsOnTimeout = true
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
        // Auto-hide is turned off before the controls are forced visible, so no tick can hide them
        // again while the screen is paused.
        mHideControlsOnTimeout = false
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getLocalVideoSurface() != null) {
            getLocalVideoSurface()!!.visibility = View.GONE
        }
        animateCallControls(true)
    }

    override fun getLocalVideoContainer(): ViewGroup? {
        return mLocalVideoContainer
    }

    override fun getTapToSendView(): View? {
        return mTapToSend
    }

    /**
     * Extends the base list with the presenter's local video surface when one exists. The id is
     * set before its ViewProperties is built, matching the R.id.local_video_surface id that
     * applyViewProperties and onResume use to look it up.
     */
    override fun getInitialViewProperties(): MutableList<ViewProperties> {
        val initialViewProperties: MutableList<ViewProperties> =
            super.getInitialViewProperties()
        if (presenter.getLocalVideoSurface() != null) {
            val localVideoSurface: SurfaceView = presenter.getLocalVideoSurface()!!
            localVideoSurface.setId(R.id.local_video_surface)
            initialViewProperties.add(ViewProperties(presenter.getLocalVideoSurface()!!))
        }
        return initialViewProperties
    }

    override fun applyViewProperties(viewId: Int) {
        val viewProperties: ViewProperties = presenter.getViewProperties(viewId)
        when (viewId) {
            // The base class applies the stored properties first, and the icon's visibility then
            // decides blinking: VISIBLE starts it and any other state stops it.
            R.id.call_screen_recording_icon -> {
                super.applyViewProperties(viewId)
                if (viewProperties.getVisibility() == View.VISIBLE) {
                    mInfoBarsRecordingIcon!!.startBlinking()
                } else {
                    mInfoBarsRecordingIcon!!.stopBlinking(true)
                }
            }

            // Both participant recording ids drive the same blinking indicator. A checked state
            // starts blinking only if it is not already blinking, and an unchecked state leaves
            // the blinking as it is in this branch.
            R.id.activity_vccs_minibar_part_recording_icon_outer -> {
                super.applyViewProperties(viewId)
                if (viewProperties.isChecked()) {
                    if (!mParticipantsRecordingIndicator!!.isBlinking()) {
                        mParticipantsRecordingIndicator!!.startBlinking()
                    }
                }
            }

            R.id.activity_vccs_minibar_part_recording -> {
                super.applyViewProperties(viewId)
                if (viewProperties.isChecked()) {
                    if (!mParticipantsRecordingIndicator!!.isBlinking()) {
                        mParticipantsRecordingIndicator!!.startBlinking()
                    }
                }
            }

            // This id bypasses the base class: the surface is set up again, then the stored
            // properties go straight onto it. The !! expects getLocalVideoSurface to return a view
            // after setup.
            R.id.local_video_surface -> {
                setupLocalVideoSurface()
                viewProperties.apply(getLocalVideoSurface()!!)
            }

            else -> super.applyViewProperties(viewId)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The local preview toggle is handled by the presenter instead of the base class;
            // every other click goes to super.onClick.
            R.id.call_screen_local_video_toggle -> presenter.toggleMediaPreviewVisibility(
                MediaPreview.VIDEO_LOCAL
            )

            else -> super.onClick(v)
        }
    }

    /**
     * Builds the three collaboration dialogs by the private ids from the companion; any other type
     * goes to the base class. The chat and participants dialogs get a transparent window
     * background so only the hosted screen's own drawing shows.
     */
    override fun createDialog(type: Int, bundle: Bundle?): Dialog? {
        val dialog: Dialog?
        when (type) {
            DIALOG_COLLAB_VIDEO_SETTINGS -> {
                dialog = ScreenHolderDialog.builder(getActivity())
                    .screen(ECallScreenList.COLLAB_VIDEO_SETTINGS)
                    .bottomSheet()
                    .build()
            }

            DIALOG_COLLAB_CHAT -> {
                dialog = ScreenHolderDialog.builder(getActivity())
                    .screen(ECallScreenList.CONVERSATION)
                    .style(8)
                    .bundle(bundle)
                    .build()
                dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            DIALOG_COLLAB_PARTICIPANTS -> {
                val builder: ScreenHolderDialog.Builder.ScreenBuilder = ScreenHolderDialog.builder(
                    getActivity()
                ).screen(ECallScreenList.COLLAB_PARTICIPANT_LIST)
                dialog =
                    if (AndroidUtils.isLandscape(getActivity()) && device.getManufacturer() === EManufacturer.Samsung) {
                        builder.style(3).bundle(bundle).build()
                    } else {
                        builder
                            .bottomSheet()
                            .bundle(bundle)
                            .build()
                    }
                dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            else -> dialog = super.createDialog(type, bundle)
        }
        return dialog
    }

    /**
     * Each chime, lock and recording toggle changes presenter state and then asks for updates to
     * both ids of its pair, so the item just used and its opposite both refresh. The network
     * recording, floor, link, hold and video items only call the presenter here.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val handled: Boolean
        when (item.itemId) {
            R.id.collab_toolbar_video_settings -> {
                handled = true
                showDialog(DIALOG_COLLAB_VIDEO_SETTINGS)
            }

            R.id.collab_toolbar_chime_enable -> {
                handled = true
                presenter.setChime(true)
                presenter.requestViewPropertiesUpdate(
                    R.id.collab_toolbar_chime_disable,
                    R.id.collab_toolbar_chime_enable
                )
            }

            R.id.collab_toolbar_chime_disable -> {
                handled = true
                presenter.setChime(false)
                presenter.requestViewPropertiesUpdate(
                    R.id.collab_toolbar_chime_disable,
                    R.id.collab_toolbar_chime_enable
                )
            }

            R.id.collab_toolbar_lock_conference -> {
                handled = true
                presenter.setLockConference(true)
                presenter.requestViewPropertiesUpdate(
                    R.id.collab_toolbar_lock_conference,
                    R.id.collab_toolbar_unlock_conference
                )
            }

            R.id.collab_toolbar_unlock_conference -> {
                handled = true
                presenter.setLockConference(false)
                presenter.requestViewPropertiesUpdate(
                    R.id.collab_toolbar_lock_conference,
                    R.id.collab_toolbar_unlock_conference
                )
            }

            R.id.collab_toolbar_recording_on -> {
                handled = true
                presenter.startRecording()
                presenter.requestViewPropertiesUpdate(
                    R.id.collab_toolbar_recording_on,
                    R.id.collab_toolbar_recording_off
                )
            }

            R.id.collab_toolbar_recording_off -> {
                handled = true
                presenter.stopRecording()
                presenter.requestViewPropertiesUpdate(
                    R.id.collab_toolbar_recording_on,
                    R.id.collab_toolbar_recording_off
                )
            }

            R.id.collab_toolbar_network_recording_on -> {
                handled = true
                presenter.setNetworkRecording(true)
            }

            R.id.collab_toolbar_network_recording_off -> {
                handled = true
                presenter.setNetworkRecording(false)
            }

            R.id.collab_toolbar_assign_video_floor_to_me -> {
                handled = true
                presenter.assignVideoFloorToMe(true)
            }

            R.id.collab_toolbar_remove_video_floor -> {
                handled = true
                presenter.assignVideoFloorToMe(false)
            }

            R.id.collab_toolbar_copy_vccs_link -> {
                handled = true
                presenter.copyVccsLink()
            }

            R.id.collab_toolbar_hold -> {
                handled = true
                presenter.setHold(true)
            }

            R.id.collab_toolbar_unhold -> {
                handled = true
                presenter.setHold(false)
            }

            R.id.collab_toolbar_chat -> {
                handled = true
                // The item counts as handled even when chat is unavailable, so the tap is consumed
                // and no dialog opens.
                if (presenter.isCollabChatAvailable()) {
                    showDialog(DIALOG_COLLAB_CHAT, inCallChatInfo)
                }
            }

            R.id.collab_toolbar_participants -> {
                handled = true
                // Participant changes are marked seen before the list opens.
                presenter.markParticipantChangesSeen()
                showDialog(DIALOG_COLLAB_PARTICIPANTS)
            }

            R.id.collab_toolbar_add_video -> {
                handled = true
                presenter.startVideo()
            }

            R.id.collab_toolbar_remove_video -> {
                handled = true
                presenter.stopVideo()
            }

            else -> handled = super.onMenuItemClick(item)
        }
        return handled
    }

    /**
     * Inflates the menu only when the toolbar has none or it is empty, so repeated calls after
     * property updates reuse the same items. Each item's visibility comes from the presenter
     * property stored under the item's id. Items then get call colors, and clicks go to
     * onMenuItemClick.
     */
    private fun loadCollabToolbar() {
        var menu: Menu? = mVccsToolbar!!.menu
        if (menu == null || menu.size() == 0) {
            mVccsToolbar!!.inflateMenu(R.menu.phone_collab_toolbar)
            menu = mVccsToolbar!!.menu
        }
        var i = 0
        val n: Int = menu!!.size()
        while (i < n) {
            val item: MenuItem = menu.getItem(i)
            val viewID = item.itemId
            val properties: ViewProperties = presenter.getViewProperties(viewID)
            // Only VISIBLE shows an item; INVISIBLE and GONE both hide it.
            item.isVisible = properties.getVisibility() == View.VISIBLE
            i++
        }
        val toolbarColoring = ColorToolbarImpl(
            getActivity(), BriaGraph.settings, BriaGraph.coloring
        )
        toolbarColoring.colorToolbar(
            mVccsToolbar,
            ColorCallBackground,
            Optional.strict(ColorCallText)
        )
        mVccsToolbar!!.setOnMenuItemClickListener(OnMenuItemClickListener { item: MenuItem ->
            onMenuItemClick(
                item
            )
        })
    }

    /**
     * Only messages from the call coordinator are read. Bundle.getBoolean returns false when the
     * key is absent, which counts as zoom off.
     */
    override fun onNewMessage(bundle: Bundle, sender: IScreenEnum) {
        super.onNewMessage(bundle, sender)
        if (sender === ECallScreenList.CALL_COORDINATOR_PHONE) {
            val enabled: Boolean = bundle.getBoolean("SCREEN_SHARE_ZOOM_ACTIVE")
            presenter.screenshareZoomActive = enabled
            // With the screen share preview visible, zoom on hides the controls and zoom off shows
            // them; without the preview, they are always shown.
            if (presenter.isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                animateCallControls(!enabled)
            } else {
                animateCallControls(true)
            }
        }
    }

    /**
     * The coordinator is told first. The bundle carries toVisible under
     * KEY_MESSAGE_FULLSCREEN_MODE, so true means the controls are being shown.
     */
    private fun animateCallControls(toVisible: Boolean) {
        val bundle: Bundle = Bundle()
        bundle.putBoolean(KEY_MESSAGE_FULLSCREEN_MODE, toVisible)
        sendMessage(bundle, ECallScreenList.CALL_COORDINATOR_PHONE)
        if (toVisible) { // show
            // The toolbar and info bars move only when the collaboration toolbar container is
            // visible; otherwise they keep their current translation.
            if (mCollabToolbarContainer!!.getVisibility() == View.VISIBLE) {
                mCollabToolbarContainer!!.animate().translationY(0f)
                mInfoBarsContainer!!.animate().translationY(0f)
            }
            if (presenter.isMediaPreviewVisible(MediaPreview.SCREENSHARE)) {
                // With the screen share preview visible, the footer returns only if screen share
                // is inactive or zoom is off, so it stays hidden while zoom is active.
                if (!presenter.isScreenShareActive || !presenter.screenshareZoomActive) {
                    mFooterContainer!!.animate().translationY(0f)
                }
            } else {
                mFooterContainer!!.animate().translationY(0f)
            }
        } else { // hide
            if (mCollabToolbarContainer!!.getVisibility() == View.VISIBLE) {
                // The toolbar slides up by its own height. The info bars slide up by that height
                // plus the call quality container's top margin, so a height of 56 and a margin of
                // 8 give -64.
                mCollabToolbarContainer!!.animate()
                    .translationY(-mCollabToolbarContainer!!.getHeight().toFloat())
                val params: MarginLayoutParams =
                    mCallQualityContainer!!.getLayoutParams() as MarginLayoutParams
                val margin: Int = params.topMargin
                mInfoBarsContainer!!.animate()
                    .translationY(-mCollabToolbarContainer!!.getHeight().toFloat() - margin)
            }
            val params: MarginLayoutParams =
                mFooterContainer!!.getLayoutParams() as MarginLayoutParams
            val margin: Int = params.bottomMargin
            // The footer slides down by its height plus its bottom margin, so a height of 120 and
            // a margin of 16 give 136 and move it fully off its edge.
            mFooterContainer!!.animate().translationY(mFooterContainer!!.getHeight().toFloat() + margin)
        }
    }

    override fun getTitle(): String? {
        return "REPORT THIS BUG!"
    }

    companion object {
        private const val TAG: String = "VideoPhoneScreen"
        const val KEY_MESSAGE_FULLSCREEN_MODE: String = "KEY_MESSAGE_FULLSCREEN_MODE"
        /**
         * Measured in ON_TIMER events, not in time units, and used as the modulus in
         * onPresenterEvent.
         */
        private const val FULLSCREEN_TIMEOUT = 5
        /**
         * Private dialog type ids passed to showDialog and matched in createDialog; they only need
         * to differ from each other and from the base class's types.
         */
        private const val DIALOG_COLLAB_CHAT = 0x00D01001
        private const val DIALOG_COLLAB_PARTICIPANTS = 0x00D01002
        private const val DIALOG_COLLAB_VIDEO_SETTINGS = 0x00D01003
        /**
         * Filled once when the class is initialised: the screen's toolbar id plus every toolbar id
         * the presenter declares. onPresenterEvent checks updated ids against this set to decide
         * whether to rebuild the menu.
         */
        @JvmField
        val TOOLBAR_PROPERTY_IDS: MutableSet<Int> = HashSet<Int>()

        init {
            TOOLBAR_PROPERTY_IDS.add(R.id.video_screen_toolbar)
            for (i in VideoPhoneScreenPresenter.TOOLBAR_PROPERTY_IDS) {
                TOOLBAR_PROPERTY_IDS.add(i)
            }
        }
    }
}
