/*
 * Runs the tablet call screen: a main container shows the video screen, and a side drawer shows
 * either the in-call conversation or the participant list. Clicks and presenter events route
 * through goTo, which places each screen in its container and records it for getVisibleScreens.
 * The presenter keeps per-view properties, and applyViewProperties turns them into visibility,
 * blinking or slide animations on the injected views. mDrawerListener keeps the
 * call_activity_drawer checked flag in step with the drawer, and onCreate reads that flag to
 * reopen the drawer screen chosen by the active minibar icon. Sibling screens exchange preview
 * state through sendMessage and onNewMessage.
 */
package com.lanvino.voip.ui.call.screens

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.BlinkImageView
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorImageView
import com.lanvino.common.uiframework.branding.ColorText
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.helpers.EMinibarIcon
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * Layout holding the drawer, minibar, header, incoming-call popup and call control panel whose
 * views the fields below reference.
 */
@Layout(R.layout.call_activity_coordinator_v2)
open class CallTabletCoordinatorScreen<Presenter : CallTabletCoordinatorPresenter?> :
    AbstractCallCoordinatorScreen<Presenter>() {
    /**
     * Returns the presenter type through an unchecked cast, so Presenter must be
     * CallTabletCoordinatorPresenter or a supertype of it for later presenter calls to type-check
     * at run time.
     */
    override fun getPresenterClass(): Class<Presenter>
        {
            return CallTabletCoordinatorPresenter::class.java as Class<Presenter>
        }

    @ColorText(ESetting.ColorCallText)
    @InjectView(R.id.call_screen_display_name)
    private var mCallDisplayName: TextView? = null

    @ColorText(ESetting.ColorCallText)
    @InjectView(R.id.call_screen_call_state)
    private var mCallState: TextView? = null

    @ColorText(ESetting.ColorCallText)
    @InjectView(R.id.call_screen_timer)
    private var mCallTimer: TextView? = null

    /**
     * Participant-change indicators on the minibar's participants entry; their contents are not
     * set in this class.
     */
    @InjectView(R.id.activity_vccs_minibar_part_added)
    private var mNewParticipantsIndicator: TextView? = null

    @InjectView(R.id.activity_vccs_minibar_part_removed)
    private var mLeftParticipantsIndicator: TextView? = null

    @ColorBackgroundSolid(ESetting.ColorNavBar)
    @InjectView(R.id.call_activity_minibar)
    private var mMinibar: ViewGroup? = null

    @InjectView(R.id.call_activity_minibar_toggles_container)
    private var mToggleButtonsContainer: LinearLayout? = null

    /**
     * Minibar entry that opens or closes the drawer on the conversation screen; see the
     * call_activity_minibar_im_container branch of onClick.
     */
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @Clickable
    @InjectView(R.id.call_activity_minibar_im_container)
    private var mMinibarIm: ViewGroup? = null

    @InjectView(R.id.call_activity_minibar_im_icon)
    private var mMinibarImIcon: ImageView? = null

    @InjectView(R.id.call_activity_minibar_im_selection)
    private var mMinibarImSelector: ImageView? = null

    /**
     * Minibar entry that opens or closes the drawer on the participant list.
     */
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @Clickable
    @InjectView(R.id.activity_vccs_minibar_part_container)
    private var mMinibarParticipants: ViewGroup? = null

    @InjectView(R.id.activity_vccs_minibar_part_icon)
    private var mMinibarParticipantsIcon: ImageView? = null

    @InjectView(R.id.activity_vccs_minibar_part_selection)
    private var mMinibarParticipantsSelector: ImageView? = null

    /**
     * Record button; onClick chooses local or network recording, and applyViewProperties starts or
     * stops mRecordDot blinking from the same view id's checked flag.
     */
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @Clickable
    @InjectView(R.id.button_call_record_vccs_container)
    private var mRecordContainer: ViewGroup? = null

    @InjectView(R.id.button_call_record_vccs_outer)
    @ColorImageView(ESetting.ColorCallText)
    private var mRecordIcon: ImageView? = null

    @InjectView(R.id.button_call_record_vccs_inner)
    private var mRecordDot: BlinkImageView? = null

    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @InjectView(R.id.button_mute_vccs_container)
    private var mVccsMuteContainer: ViewGroup? = null

    @InjectView(R.id.button_mute_vccs_icon)
    private var mVccsMuteMainIcon: ImageView? = null

    @InjectView(R.id.button_mute_vccs_overlay)
    private var mVccsMuteOverlayIcon: ImageView? = null

    /**
     * Participant recording indicators; applyViewProperties starts mParticipantsRecordingIndicator
     * blinking when either of these ids is checked and it is not already blinking.
     */
    @InjectView(R.id.activity_vccs_minibar_part_recording_icon_outer)
    private var mParticipantsNetworkRecordingIndicator: ImageView? = null

    @InjectView(R.id.activity_vccs_minibar_part_recording)
    private var mParticipantsRecordingIndicator: BlinkImageView? = null

    /**
     * Unread-message badge whose visibility and text come from the presenter's unread stream
     * subscribed in onStart.
     */
    @InjectView(R.id.call_activity_minibar_new_im_count)
    private var mUnreadImIndicator: TextView? = null

    @InjectView(R.id.call_screen_header)
    @ColorBackgroundSolid(ESetting.ColorCallNavBar)
    private var mHeaderContainer: ViewGroup? = null

    /**
     * Drawer whose START side hosts mNavigationContainer; open and close events reach
     * mDrawerListener.
     */
    @InjectView(R.id.call_activity_drawer)
    private var mDrawerLayout: DrawerLayout? = null

    /**
     * Container for the drawer screen (CONVERSATION or COLLAB_PARTICIPANT_LIST); its tag names the
     * screen that changeDrawerScreenResumedState pauses or resumes.
     */
    @InjectView(R.id.call_activity_navigation_container)
    private var mNavigationContainer: ViewGroup? = null

    /**
     * Container that goTo fills with VIDEO or VIDEO_TABLET.
     */
    @InjectView(R.id.call_activity_main_container)
    private var mMainContainer: ViewGroup? = null

    @InjectView(R.id.call_screen_top_bar_layout)
    private var mTitleBarContainer: ViewGroup? = null

    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @ColorImageView(ESetting.ColorCallText)
    @Clickable
    @InjectView(R.id.call_screen_arrow_up)
    private var mBackButton: ImageView? = null

    /**
     * Dot beside the back arrow, shown or hidden by the debounced back-indicator stream.
     */
    @InjectView(R.id.call_screen_arrow_up_indicator)
    private var mBackIndicator: View? = null

    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @ColorImageView(ESetting.ColorCallText)
    @Clickable
    @InjectView(R.id.call_screen_contact_button)
    private var mChevron: ImageView? = null

    /**
     * Branded enum of the last screen placed in mMainContainer; stays null until goTo shows a
     * video screen, and is added to getVisibleScreens.
     */
    var mainContainerScreen: IScreenEnum? = null
    /**
     * Branded enum of the last screen placed in the drawer; removeDrawerScreen does not clear it,
     * so it stays in getVisibleScreens after the container is hidden.
     */
    var navigationContainerScreen: IScreenEnum? = null
    /**
     * Handles call-presenter events before passing every event to super, except
     * COLLAB_CHAT_LOADED, which returns early and never reaches super.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.getType() is AbstractCallPresenter.Events) {
            if (event.getType() === AbstractCallPresenter.Events.CONTACT_PHOTO_LOADED) {
                // Reloads the incoming-call avatar once the contact photo is available, the same
                // load onStart does.
                presenter!!.getLatestCallAvatar(activity).loadInto(mIncomingAvatar!!)
            } else if (event.getType() === AbstractCallPresenter.Events.COLLAB_CHAT_LOADED) {
                // Loads the conversation into the drawer container only when the presenter reports
                // collab chat available, using the saved inCallChatInfo bundle.
                if (presenter!!.isCollabChatAvailable()) {
                    flow(inCallChatInfo).goTo(ECallScreenList.CONVERSATION)
                }
                return
            } else if (event.getType() === AbstractCallPresenter.Events.REMOTE_HELD) {
                // The remote side put the call on hold, so an open DTMF popup is closed.
                dismissDialog(POPUP_DTMF)
            } else if (event.getType() === AbstractCallPresenter.Events.REQUEST_DTMF) {
                showDialog(POPUP_DTMF)
            } else if (event.getType() === AbstractCallPresenter.Events.JOIN_LINK_READY) {
                // Puts the join link carried in the event data on the clipboard, then confirms
                // with a long toast.
                AndroidUtils.copyTextToClipboard(
                    activity, event.data as String?,
                    getString(R.string.tCollab_JoinCollabLink)
                )
                toastLong(R.string.tCollab_JoinLinkCopiedToClipboard)
            }
        }
        super.onPresenterEvent(event)
    }

    /**
     * Routes screens to this screen's own containers; any other screen goes to super. The cast
     * throws ClassCastException for an enum that is not ECallScreenList.
     */
    override fun goTo(screenEnum: IScreenEnum, bundle: Bundle?) {
        val collabActivity = screenEnum as ECallScreenList
        // A given bundle is modified in place, so the caller's bundle also gains IGNORE_UP_BUTTON.
        val screenBundle = bundle ?: Bundle(1)
        when (collabActivity) {
            ECallScreenList.VIDEO, ECallScreenList.VIDEO_TABLET -> {
                screenBundle.putBoolean("IGNORE_UP_BUTTON", true)
                // Records the branded enum rather than screenEnum itself, so getVisibleScreens
                // reports what the branding returns for it.
                mainContainerScreen = screenManager!!.getScreenBranding()
                    .brand(screenEnum)
                mScreenManager.show(screenEnum, mMainContainer!!, screenBundle)
            }
            ECallScreenList.CONVERSATION, ECallScreenList.COLLAB_PARTICIPANT_LIST -> {
                screenBundle.putBoolean("IGNORE_UP_BUTTON", true)
                navigationContainerScreen = screenManager!!.getScreenBranding()
                    .brand(screenEnum)
                mScreenManager.show(screenEnum, mNavigationContainer!!, screenBundle)
            }
            else -> super.goTo(screenEnum, screenBundle)
        }
    }

    /**
     * Hides the drawer's screen; called when the drawer's view properties become disabled.
     */
    private fun removeDrawerScreen() {
        mScreenManager.hide(mNavigationContainer!!)
    }

    /**
     * Creates the video screen, attaches the drawer listener, and, if the drawer was marked open,
     * restores the screen for the active minibar icon before the video screen is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mScreenManager.getOrCreate(ECallScreenList.VIDEO, savedInstanceState, null)
        mDrawerLayout!!.addDrawerListener(mDrawerListener)
        // The drawer listener keeps this checked flag in step with the drawer, so it tells whether
        // the drawer was open. A null active icon counts as the conversation panel, as in onClick.
        if (presenter!!.getViewProperties(R.id.call_activity_drawer).isChecked) {
            val activeIcon: EMinibarIcon? = presenter!!.getActiveIcon()
            if (activeIcon == null || activeIcon === EMinibarIcon.PANEL_IM) {
                flow(savedInstanceState).goTo(ECallScreenList.CONVERSATION)
            } else if (activeIcon === EMinibarIcon.PANEL_PARTICIPANTS) {
                flow(savedInstanceState).goTo(ECallScreenList.COLLAB_PARTICIPANT_LIST)
            }
        }
        // Runs on every create, whether or not a drawer screen was restored.
        flow(savedInstanceState).goTo(ECallScreenList.VIDEO)
    }

    /**
     * Loads the avatar and subscribes to the two indicator streams; both subscriptions go into
     * mStartStopDisposables with this screen's other start/stop subscriptions.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter!!.getLatestCallAvatar(activity).loadInto(mIncomingAvatar!!)
        // Updates the unread badge on the main thread. An error is logged, and under RxJava rules
        // it ends the stream, so the badge stops updating.
        val unreadImDisposable = presenter!!.unreadImIndicatorObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { `data`: AbstractCallPresenter.UnreadImIndicatorData ->
                mUnreadImIndicator!!.visibility =
                    if (data.isVisible) View.VISIBLE else View.GONE
                mUnreadImIndicator!!.text = data.text
            }, { throwable: Throwable ->
                Log.e(TAG, throwable.message, throwable)
            })
        mStartStopDisposables.add(unreadImDisposable)
        // The debounce applies only a value that was not followed by another within 100 ms. For
        // example, true followed by false 50 ms later applies only false, so a brief flicker never
        // shows the dot.
        val backDisposable = presenter!!.getBackIndicatorVisible()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ visible: Boolean ->
                mBackIndicator!!.visibility =
                    if (visible) View.VISIBLE else View.GONE
            }, { throwable: Throwable ->
                Log.e(TAG, throwable.message, throwable)
            })
        mStartStopDisposables.add(backDisposable)
    }

    /**
     * On each resume, asks VIDEO_TABLET for its preview states; the reply comes back through
     * onNewMessage.
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putBoolean("KEY_PREVIEW_STATES_REQUEST", true)
        sendMessage(bundle, ECallScreenList.VIDEO_TABLET)
    }

    /**
     * Calls super first, then handles this screen's own click ids; ids not listed here do nothing
     * more.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        val viewId = view.id
        when (viewId) {
            // A second tap on the participants entry while the drawer shows participants closes
            // the drawer. Otherwise it loads the participant list, marks the icon active and opens
            // the drawer. For example, with the drawer open on the conversation, the tap swaps the
            // content and leaves the drawer open.
            R.id.activity_vccs_minibar_part_container -> {
                if (mDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                    if (presenter!!.getActiveIcon() === EMinibarIcon.PANEL_PARTICIPANTS) {
                        mDrawerLayout!!.closeDrawer(GravityCompat.START)
                        return
                    }
                }
                flow().goTo(ECallScreenList.COLLAB_PARTICIPANT_LIST)
                presenter!!.setActiveIcon(EMinibarIcon.PANEL_PARTICIPANTS)
                mDrawerLayout!!.openDrawer(GravityCompat.START)
            }
            // Local recording starts or stops when network recording is impossible or the call is
            // not a collab call; otherwise the tap flips the network recording flag.
            R.id.button_call_record_vccs_container -> if (!presenter!!.isNetworkRecordingPossible() || !presenter!!.isCollabCall()) {
                if (presenter!!.canStartRecording()) {
                    presenter!!.startRecording()
                } else {
                    presenter!!.stopRecording()
                }
            } else {
                if (!presenter!!.isNetworkRecording()) presenter!!.setNetworkRecording(true) else presenter!!.setNetworkRecording(
                    false
                )
            }
            R.id.call_activity_minibar_im_container -> {
                // Closes the drawer only if it is open on the conversation, with a null active
                // icon counted as the conversation; otherwise it loads the chat from the
                // presenter's bundle and opens the drawer.
                val activeIcon: EMinibarIcon? = presenter!!.getActiveIcon()
                if (mDrawerLayout!!.isDrawerOpen(GravityCompat.START) && (activeIcon == null || activeIcon === EMinibarIcon.PANEL_IM)) {
                    mDrawerLayout!!.closeDrawer(GravityCompat.START)
                } else {
                    flow(presenter!!.getInCallChatBundle()).goTo(ECallScreenList.CONVERSATION)
                    presenter!!.setActiveIcon(EMinibarIcon.PANEL_IM)
                    mDrawerLayout!!.openDrawer(GravityCompat.START)
                }
            }
            R.id.call_screen_arrow_up -> activity.onBackPressed()
            R.id.call_screen_incoming_collapse -> toggleCollapsedIncomingState()
            R.id.call_screen_incoming_popup_answer -> startCallAnswer(mAnswerButton!!)
            R.id.call_screen_incoming_popup_decline -> startCallDecline(mIncomingPopupContainer!!)
            R.id.call_screen_incoming_popup_message -> startCallDeclineWithMessage()
            // The three preview toggles share one path that flips the preview and tells the other
            // screens about it.
            R.id.call_screen_local_video_toggle -> toggleMediaContainerVisibility(
                AbstractCallPresenter.MediaPreview.VIDEO_LOCAL
            )
            R.id.call_screen_remote_video_toggle -> toggleMediaContainerVisibility(
                AbstractCallPresenter.MediaPreview.VIDEO_REMOTE
            )
            R.id.call_screen_screenshare_toggle -> toggleMediaContainerVisibility(
                AbstractCallPresenter.MediaPreview.SCREENSHARE
            )
            R.id.dtmf_button -> showDialog(POPUP_DTMF)
            else -> {}
        }
    }

    /**
     * Returns true for the three call options handled here, and lets super decide for any other
     * item.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.call_option_assign_video_floor_to_me -> presenter!!.assignVideoFloorToMe(true)
            R.id.call_option_remove_floor -> presenter!!.assignVideoFloorToMe(false)
            R.id.call_option_copy_vccs_link -> presenter!!.copyVccsLink()
            else -> return super.onMenuItemClick(item)
        }
        return true
    }

    /**
     * Flips the preview in the presenter and then broadcasts the resulting state under
     * mediaPreview.key, not the requested change. For example, hiding the local video sends false
     * under the VIDEO_LOCAL key to the VIDEO screen and both coordinator screens.
     */
    private fun toggleMediaContainerVisibility(mediaPreview: AbstractCallPresenter.MediaPreview) {
        presenter!!.toggleMediaPreviewVisibility(mediaPreview)
        val data = Bundle(1)
        data.putBoolean(mediaPreview.key, presenter!!.isMediaPreviewVisible(mediaPreview))
        sendMessage(data, ECallScreenList.VIDEO)
        sendMessage(data, ECallScreenList.CALL_COORDINATOR_TABLET)
        sendMessage(data, ECallScreenList.CALL_COORDINATOR_PHONE)
    }

    /**
     * Answers the preview-state reply from VIDEO_TABLET: a toggle is disabled while the tablet
     * already shows that media. A missing key reads as false and leaves the toggle enabled. For
     * example, VIDEO_REMOTE true and SCREENSHARE absent disables only the remote video toggle.
     */
    override fun onNewMessage(data: Bundle, sender: IScreenEnum) {
        super.onNewMessage(data, sender)
        if (sender === ECallScreenList.VIDEO_TABLET) {
            val videoShowedOnTablet = data.getBoolean(
                AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.key,
                false
            )
            val screenshareShowedOnTablet = data.getBoolean(
                AbstractCallPresenter.MediaPreview.SCREENSHARE.key,
                false
            )
            presenter!!.getViewProperties(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.toggleButtonId)
                .setEnabled(!videoShowedOnTablet)
            presenter!!.getViewProperties(AbstractCallPresenter.MediaPreview.SCREENSHARE.toggleButtonId)
                .setEnabled(!screenshareShowedOnTablet)
            // The property changes take effect on the buttons only after applyViewProperties is
            // run for them.
            applyViewProperties(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.toggleButtonId)
            applyViewProperties(AbstractCallPresenter.MediaPreview.SCREENSHARE.toggleButtonId)
        }
    }

    /**
     * Builds the DTMF popup anchored above mCallDtmf, with height equal to the dialer height plus
     * one list item for a footer; other dialog ids go to super.
     */
    override fun createDialog(dialogId: Int, data: Bundle?): Dialog? {
        val dialog: Dialog?
        when (dialogId) {
            POPUP_DTMF -> {
                val dialerWidth = resources
                    .getDimensionPixelSize(R.dimen.call_control_panel_width)
                val dialerHeight = resources.getDimensionPixelSize(R.dimen.call_control_panel_height)
                val footerHeight = resources.getDimensionPixelSize(R.dimen.list_item_size)
                dialog = ScreenHolderDialog.builder(activity).screen(ECallScreenList.DTMF)
                    .anchorView(mCallDtmf!!)
                    .arrowColor(Color.DKGRAY)
                    .arrowDirection(1)
                    .gravity(Gravity.BOTTOM)
                    .height(dialerHeight + footerHeight)
                    .width(dialerWidth)
                    .backgroundColor(Color.DKGRAY)
                    .bundle(data)
                    .build()
            }
            else -> dialog = super.createDialog(dialogId, data)
        }
        return dialog
    }

    /**
     * Super runs first for every id, and then this screen adds its own handling. The menu_button
     * fallback and the else branch call super a second time for the same id.
     */
    override fun applyViewProperties(viewId: Int) {
        super.applyViewProperties(viewId)
        val viewProperties = presenter!!.getViewProperties(viewId)
        when (viewId) {
            R.id.activity_vccs_minibar_part_recording -> {
                if (viewProperties.isChecked) {
                    if (!mParticipantsRecordingIndicator!!.isBlinking) mParticipantsRecordingIndicator!!.startBlinking()
                }
            }
            R.id.button_call_record_vccs_container -> {
                if (viewProperties.isChecked) {
                    // The red dot blinks while the record button is checked and stops when it is
                    // unchecked.
                    mRecordDot!!.startBlinking()
                } else {
                    mRecordDot!!.stopBlinking(
                        false
                    )
                }
            }
            R.id.activity_vccs_minibar_part_recording_icon_outer -> if (viewProperties.isChecked) {
                if (!mParticipantsRecordingIndicator!!.isBlinking) mParticipantsRecordingIndicator!!.startBlinking()
            }
            // A disabled drawer property hides the drawer screen; an enabled one changes nothing
            // here.
            R.id.call_activity_drawer -> if (!viewProperties.isEnabled) {
                removeDrawerScreen()
            }
            // The collapse arrow rotates 180 degrees when collapsed and back to 0 when expanded.
            R.id.call_screen_incoming_collapse -> mCollapseExpandButton!!.animate()
                .rotation(if (viewProperties.isChecked) 180f else 0.toFloat())
            // Slides the incoming popup based on its current and requested visibility. Hiding
            // moves it down by its own height and makes it INVISIBLE when the animation ends.
            // Showing or collapsing moves it to 0, or down by the content wrapper height when it
            // is checked. For example, a checked popup with a 240 px content wrapper ends at
            // translationY 240.
            R.id.call_screen_incoming_container -> {
                val wasVisible = mIncomingPopupContainer!!.visibility == View.VISIBLE
                val newVisibility = viewProperties.visibility == View.VISIBLE
                if (wasVisible && !newVisibility) {
                    mIncomingPopupContainer!!.animate()
                        .translationY(mIncomingPopupContainer!!.height.toFloat())
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                mIncomingPopupContainer!!.visibility = View.INVISIBLE
                            }
                        })
                } else if (!wasVisible && newVisibility) {
                    mIncomingPopupContainer!!.visibility = View.VISIBLE
                    // drop the hide listener so the popup is not hidden again when this animation ends
                    mIncomingPopupContainer!!.animate()
                        .setListener(null)
                        .translationY(if (viewProperties.isChecked) mIncomingPopupContent!!.height.toFloat() else 0f)
                } else if (wasVisible) {
                    // Already visible and staying visible: only the collapsed or expanded offset
                    // changes, and any hide listener left from earlier stays attached.
                    mIncomingPopupContainer!!.animate()
                        .translationY(if (viewProperties.isChecked) mIncomingPopupContent!!.height.toFloat() else 0f)
                }
            }
            // Swaps the more-options icon for the transfer icon when the presenter asks for it;
            // otherwise super styles the button again.
            R.id.menu_button -> if (presenter!!.shouldReplaceMoreOptionsWithTransfer()) {
                viewProperties.setImageResource(R.drawable.btn_onestep_calltransfer)
            } else {
                super.applyViewProperties(viewId)
            }
            // Slides the minibar off to the left by its own width and makes it INVISIBLE at the
            // end. Showing slides it back to 0, setting VISIBLE at the start so the slide can be
            // seen. Setting the new listener replaces the hide listener, so a finished show
            // animation is not followed by a hide.
            R.id.call_activity_minibar -> {
                val wasVisible = mMinibar!!.visibility == View.VISIBLE
                val newVisibility = viewProperties.visibility == View.VISIBLE
                if (wasVisible && !newVisibility) {
                    mMinibar!!.animate()
                        .translationX(-mMinibar!!.width.toFloat())
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                mMinibar!!.visibility = View.INVISIBLE
                            }
                        })
                } else if (!wasVisible && newVisibility) {
                    mMinibar!!.animate()
                        .translationX(0f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator) {
                                mMinibar!!.visibility = View.VISIBLE
                            }
                        })
                }
            }
            // If the participants entry becomes GONE while the drawer is open, the drawer is
            // closed; other visibilities leave it alone.
            R.id.activity_vccs_minibar_part_container -> if (mDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                if (viewProperties.visibility == View.GONE) {
                    mDrawerLayout!!.closeDrawer(GravityCompat.START)
                }
            }
            else -> super.applyViewProperties(viewId)
        }
    }

    /**
     * Back first closes an open drawer and consumes the press; only with the drawer closed does
     * super handle it.
     */
    override fun onBackPressed(goingUp: Boolean): Boolean {
        if (mDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.START)
            return true
        }
        return super.onBackPressed(goingUp)
    }

    /**
     * Treats the popup as collapsed if either property is checked, then sets both to the opposite
     * so they match again. For example, container checked and arrow unchecked counts as collapsed,
     * so both become unchecked and the popup expands.
     */
    private fun toggleCollapsedIncomingState() {
        val mainProperties =
            presenter!!.getViewProperties(R.id.call_screen_incoming_container)
        val expandedCollapseProperties =
            presenter!!.getViewProperties(R.id.call_screen_incoming_collapse)
        val isCollapsed =
            mainProperties.isChecked || expandedCollapseProperties.isChecked
        mainProperties.isChecked = !isCollapsed
        expandedCollapseProperties.isChecked = !isCollapsed
        applyViewProperties(mainProperties.viewId)
        applyViewProperties(expandedCollapseProperties.viewId)
    }

    /**
     * Builds a new proxy on each call, so a bundle set through flow(bundle) applies only to that
     * one navigation.
     */
    override fun flow(): INavigationFlow.NavigationProxy {
        return INavigationFlow.NavigationProxy(this)
    }

    /**
     * This screen is its own navigation flow; goTo above does the routing.
     */
    override fun flow2(): INavigationFlow {
        return this
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(bundle)
    }

    /**
     * Returns a new set holding this screen's descriptor and whichever container screens have been
     * recorded, with nulls skipped; duplicates collapse in the set.
     */
    override fun getVisibleScreens(): MutableSet<IScreenEnum> {
        val visibleScreens = HashSet<IScreenEnum>()
        visibleScreens.add(descriptor)
        mainContainerScreen?.let {
            visibleScreens.add(it)
        }
        navigationContainerScreen?.let {
            visibleScreens.add(it)
        }
        return visibleScreens
    }

    /**
     * This screen reports no single active screen, and setActiveScreen below ignores its argument.
     */
    override fun getActiveScreen(): IScreenEnum?
        = null

    override fun setActiveScreen(screenDescriptor: IScreenEnum) {
    }

    override fun getIntentHandler(): AbstractIntentHandler?
        = null

    /**
     * Removes the listener added in onCreate after super's teardown.
     */
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        mDrawerLayout!!.removeDrawerListener(mDrawerListener)
    }

    /**
     * Initialized when the object is constructed, so it exists before onCreate registers it.
     */
    private val mDrawerListener: DrawerLayout.DrawerListener = object : DrawerLayout.SimpleDrawerListener() {
        // On open, marks the drawer checked, hides the minibar toggles and the call footer, and
        // resumes the drawer screen. Opening on the participants panel also marks participant
        // changes as seen.
        override fun onDrawerOpened(drawerView: View) {
            presenter!!.getViewProperties(R.id.call_activity_drawer).isChecked = true
            presenter!!.getViewProperties(R.id.call_activity_minibar_toggles_container)
                .setVisibility(View.GONE)
            applyViewProperties(R.id.call_activity_minibar_toggles_container)
            presenter!!.getViewProperties(R.id.call_screen_footer_container)
                .setVisibility(View.GONE)
            applyViewProperties(R.id.call_screen_footer_container)
            if (presenter!!.getActiveIcon() === EMinibarIcon.PANEL_PARTICIPANTS) {
                presenter!!.markParticipantChangesSeen()
            }
            changeDrawerScreenResumedState(true)
        }

        // On close, undoes each step of onDrawerOpened except the participant-change reset, and
        // pauses the drawer screen.
        override fun onDrawerClosed(drawerView: View) {
            presenter!!.getViewProperties(R.id.call_activity_drawer).isChecked = false
            presenter!!.getViewProperties(R.id.call_activity_minibar_toggles_container)
                .setVisibility(View.VISIBLE)
            applyViewProperties(R.id.call_activity_minibar_toggles_container)
            presenter!!.getViewProperties(R.id.call_screen_footer_container)
                .setVisibility(View.VISIBLE)
            applyViewProperties(R.id.call_screen_footer_container)
            changeDrawerScreenResumedState(false)
        }
    }

    /**
     * Finds the drawer's screen through the navigation container's tag string; with no container,
     * no tag or no match, nothing is resumed or paused.
     */
    private fun changeDrawerScreenResumedState(resumed: Boolean) {
        val screen = mScreenManager.findScreenByName(
            mNavigationContainer?.tag?.toString()
        )
        if (screen != null) {
            if (resumed) {
                mScreenManager.resumeScreen(screen.descriptor, false)
            } else {
                mScreenManager.pauseScreen(screen.descriptor, false)
            }
        }
    }

    /**
     * Incoming-call popup views driven by the call_screen_incoming_* branches of
     * applyViewProperties and onClick.
     */
    @InjectView(R.id.call_screen_incoming_container)
    private var mIncomingPopupContainer: ViewGroup? = null

    /**
     * The content wrapper's height is the downward offset of the popup while it is collapsed.
     */
    @InjectView(R.id.call_screen_incoming_content_wrapper)
    private var mIncomingPopupContent: ViewGroup? = null

    @Clickable
    @InjectView(R.id.call_screen_incoming_collapse)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private var mCollapseExpandButton: ImageView? = null

    /**
     * Target of the call avatar loaded in onStart and on CONTACT_PHOTO_LOADED.
     */
    @InjectView(R.id.call_screen_incoming_avatar)
    private var mIncomingAvatar: ImageView? = null

    @ColorText(ESetting.ColorCallText)
    @InjectView(R.id.call_screen_incoming_status_account)
    private var mIncomingCallStatus: TextView? = null

    @ColorText(ESetting.ColorCallText)
    @InjectView(R.id.call_screen_incoming_display_name)
    private var mIncomingDisplayName: TextView? = null

    @Clickable
    @InjectView(R.id.call_screen_incoming_popup_message)
    private var mQuickResponseButton: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_incoming_popup_decline)
    private var mDeclineButton: ImageView? = null

    /**
     * Passed to startCallAnswer when the answer button is clicked.
     */
    @Clickable
    @InjectView(R.id.call_screen_incoming_popup_answer)
    protected var mAnswerButton: ImageView? = null

    /**
     * Preview toggle buttons handled by toggleMediaContainerVisibility; onNewMessage can disable
     * the remote video and screenshare ones.
     */
    @Clickable
    @InjectView(R.id.call_screen_local_video_toggle)
    private var mToggleLocalVideo: TwoStateImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_screenshare_toggle)
    private var mToggleScreenShare: TwoStateImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_remote_video_toggle)
    private var mToggleRemoteVideo: TwoStateImageView? = null

    /**
     * Footer hidden while the drawer is open and shown again when it closes, through the
     * call_screen_footer_container properties.
     */
    @InjectView(R.id.call_screen_footer_container)
    private var mFooterButtonsContainer: ViewGroup? = null

    @InjectView(R.id.call_screen_voice_push_container)
    private var mVoicePushContainer: ViewGroup? = null

    @Clickable
    @InjectView(R.id.call_screen_voice_mail)
    var mVoiceMail: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_push_to_cell)
    var mPushToCell: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_swap)
    private var mSwapCalls: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_camera_front_back)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private var mCameraFrontBack: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_send_video_toggle)
    private var mCameraOnOff: TwoStateImageView? = null

    @InjectView(R.id.call_control_panel_layout)
    private var mCallPanelContainer: ViewGroup? = null

    @Clickable
    @InjectView(R.id.button_mute)
    private var mCallMute: TwoStateImageView? = null

    @Clickable
    @InjectView(R.id.add_call_button)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private var mCallAddCall: ImageView? = null

    @Clickable
    @InjectView(R.id.output_button)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private var mCallOutput: ImageView? = null

    @Clickable
    @InjectView(R.id.button_hold)
    private var mCallHold: TwoStateImageView? = null

    /**
     * Opens the DTMF popup when clicked and serves as that popup's anchor in createDialog.
     */
    @Clickable
    @InjectView(R.id.dtmf_button)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private var mCallDtmf: ImageView? = null

    @Clickable
    @InjectView(R.id.merge_call_button)
    private var mCallMergeCalls: ImageView? = null

    @Clickable
    @InjectView(R.id.split_call_button)
    private var mCallSplitConference: ImageView? = null

    /**
     * Its icon may be replaced by the transfer icon in applyViewProperties.
     */
    @Clickable
    @InjectView(R.id.menu_button)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private var mCallMenu: ImageView? = null

    @Clickable
    @InjectView(R.id.padlock_button)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private var mPadlock: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_hangup)
    private var mHangup: ImageView? = null

    companion object {
        /**
         * Log tag used by the error handlers of both indicator subscriptions.
         */
        private const val TAG = "CallTabletCoordinatorScreen"
        /**
         * Dialog id shared by showDialog, dismissDialog and createDialog for the DTMF popup.
         */
        private const val POPUP_DTMF = 10485763 - 2
    }
}
