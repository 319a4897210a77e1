/*
 * Serves as the shared base for call screens. It turns clicks, popup menu picks, dialog buttons
 * and messages from other screens into calls on an AbstractCallPresenter. Views are redrawn from
 * the per-view ViewProperties that the presenter keeps: onCreate gives the presenter one entry per
 * injected view, onStart pushes them onto the views and then subscribes to presenter events, and
 * onStop unsubscribes. Presenter events and menu actions mostly change properties and then ask for
 * a view refresh through applyViewProperties, rather than touching views directly. It also handles
 * picture-in-picture, places the video surfaces that the presenter supplies, and prepares a
 * WebView for screen share.
 */
package com.lanvino.voip.ui.call.screens

import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.QuickRensponseActive
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.EAudioOutput
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.helpers.ViewProperties
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter.Events.*
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.counterpath.sdk.android.VideoRenderGLES20

import io.reactivex.Observable

import java.util.EnumSet

abstract class AbstractCallScreen<Presenter : AbstractCallPresenter> : AbstractScreen<Presenter>()
{
    /**
     * Tag used for Log and CrashInDebug messages from this screen.
     */
    private val TAG = "AbstractCallScreen"

    /**
     * Video surfaces taken from the presenter by the setup methods. They stay null until set up
     * and are kept so that the orientation and z-order calls can reach them later.
     */
    private var mLocalVideoSurface : VideoRenderGLES20? = null
    private var mRemoteVideoSurface : VideoRenderGLES20? = null

    /**
     * Subclasses override these to supply parts of their layout. The null default means the screen
     * has no such part, and the video setup methods then configure the surface without placing it.
     */
    protected open fun getTapToSendView(): View? = null
    protected open fun getLocalVideoContainer(): ViewGroup? = null
    protected open fun getRemoteVideoContainer(): ViewGroup? = null

    /**
     * Dispatches on the identity of the event type. Types not listed here fall through and are
     * ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent)
    {
        when
        {
            // 14536705 is the incoming call hangup dialog
            event.type === CALL_ENDED || event.type === OVERLAPPING_OUTGOING_CALL -> dismissDialog(14536705)
            // Once a call is accepted, neither the decline-reminder prompt nor the hangup dialog
            // applies, so both are closed.
            event.type === CALL_ACCEPTED -> {
                dismissDialog(DIALOG_REMIND_PROMPT)
                dismissDialog(14536705)
            }
            // A null payload shows an empty toast instead of the text "null".
            event.type === SHOW_TOAST ->
                toastLong(if (event.data != null) event.data.toString() else "")
            event.type === CALL_RECORD_PERMISSION_MISSING ->
                toastLong(R.string.tAudioRecordPermissionMissingText)

            // The payload is the list of view ids whose properties changed. Repeated ids are
            // applied only once.
            event.type === VIEW_PROPERTIES_UPDATED -> applyViewProperties(event.data as List<Int>)
            event.type === DEVICE_ORIENTATION_CHANGED -> setRemoteVideoOrientation()
            event.type === SHOW_MAX_CALLS_REACHED_DIALOG -> showDialog(DIALOG_MAX_NUM_OF_CALLS_REACHED)
        }
    }

    override fun onCreate(bundle: Bundle?)
    {
        super.onCreate(bundle)

        // Properties are captured from the views as inflated, before onStart applies anything, so
        // the presenter starts from the layout's own state.
        val initialViewProperties: List<ViewProperties> = getInitialViewProperties()
        presenter.initializeViewProperties(initialViewProperties)
    }

    /**
     * Builds one ViewProperties per injected view, in injection order. Subclasses can override
     * this to add or adjust entries. The !! makes it throw if any injected view is null.
     */
    protected open fun getInitialViewProperties(): MutableList<ViewProperties>
    {
        val mViewProperties: MutableList<ViewProperties> = ArrayList()

        for (view in injectedViews) {
            mViewProperties.add(ViewProperties(view!!))
        }

        return mViewProperties
    }

    override fun onStart(bundle: Bundle?)
    {
        super.onStart(bundle)

        // All properties are pushed onto the views before subscribing, so the views show the
        // current state before new events arrive.
        applyViewProperties(injectedViewIds)
        presenter.subscribe(this)
    }

    /**
     * After recoloring, the new drawable or text color is copied back into the presenter's
     * properties so that a later apply does not restore the old look. Views that are neither
     * ImageView nor TextView are skipped.
     */
    override fun onRecolorComplete()
    {
        super.onRecolorComplete()

        for (view in injectedViews) {
            if (view is ImageView) {
                presenter.getViewProperties(view.id).setImageInstance(view.drawable)
                applyViewProperties(view.id)
            } else if (view is TextView) {
                presenter.getViewProperties(view.id).setTextColor(view.currentTextColor)
                applyViewProperties(view.id)
            }
        }
    }

    /**
     * Maps a click by view id to a presenter action or to navigation. Ids not listed do nothing
     * beyond the base handler.
     */
    override fun onClick(v: View)
    {
        super.onClick(v)

        when (v.id)
        {
            R.id.button_hold ->
            {
                // The hold button's visual state is flipped at once, before the presenter acts,
                // instead of waiting for a property update.
                if (v is TwoStateImageView) {
                    v.setActive(!v.isActive)
                }
                presenter.toggleHold()
            }
            // The audio and video mute buttons share one toggle. Their collab-call counterparts on
            // the next line change the collab mute state instead.
            R.id.button_mute, R.id.button_video_mute -> presenter.toggleMute()
            R.id.button_mute_vccs_container, R.id.button_video_mute_vccs_container -> presenter.changeVccsMuteState()
            R.id.call_screen_contact_button ->
            {
                val contactBundle = presenter.getCallContactBundle()
                // With no contact bundle, the problem is reported through CrashInDebug and the
                // click is dropped.
                if (contactBundle == null) {
                    CrashInDebug.with(TAG, "Clicked on 'view contact' button, but no contact available..")
                    return
                }
                Orion.get().showActivity(activity, EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT", contactBundle, false)
            }
            R.id.call_screen_hangup, R.id.video_screen_hangup ->
            {
                // The presenter decides whether the active call or the call is hung up. The task
                // is finished and removed only when that call reports the call ended, so the
                // screen stays up otherwise.
                val callEnded = if (presenter.shouldHangupActiveCall()) presenter.hangupActiveCall() else presenter.hangup()
                if (callEnded) {
                    activity.finishAndRemoveTask()
                }
            }
            R.id.call_screen_push_to_cell -> presenter.dispositionPushToMobile()
            R.id.call_screen_send_video_toggle -> presenter.toggleSendVideo()
            R.id.call_screen_swap -> presenter.swapCalls()
            R.id.call_screen_voice_mail -> presenter.dispositionSendToVoicemail()
            R.id.padlock_button -> presenter.sendCustomPresetDtmf()
            // When the presenter replaces More Options with transfer, an attended transfer runs if
            // possible and otherwise the transfer screen opens. In every other case the call
            // options popup is shown.
            R.id.menu_button -> {
                if (presenter.shouldReplaceMoreOptionsWithTransfer()) {
                    if (presenter.canTransferAttended()) {
                        presenter.attendedTransfer()
                    } else {
                        coordinator.flow().goTo(ECallScreenList.TRANSFER_CALL)
                    }
                } else {
                    showCallOptionsPopup(v)
                }
            }
            R.id.output_button -> {
                // On a Chromebook a notice is toasted first, and the usual output handling below
                // still runs.
                if (Utils.System.isChromebook(activity))
                    toastLong(R.string.tAudioOutput_Chromebook)
                // With more than two output devices a picker is shown. With two or fewer, for
                // example earpiece and speaker, a tap simply toggles the speaker.
                if (presenter.countOutputDevices() > 2) {
                    showAudioOutputPopup(v)
                } else {
                    presenter.toggleSpeaker()
                }
            }
            R.id.overlay_button_mute_vccs -> {
                presenter.toggleCollabMute()
            }
            R.id.overlay_output_button -> {
                if (presenter.countOutputDevices() > 2) {
                    showAudioOutputPopup(v)
                } else {
                    presenter.toggleSpeaker()
                }
            }
            R.id.video_screen_tap_to_send_video -> presenter.toggleSendVideo()
            R.id.call_screen_camera_front_back -> presenter.swapCamera()
            R.id.add_call_button -> coordinator.flow().goTo(ECallScreenList.ADD_CALL)
            R.id.merge_call_button -> presenter.mergeCalls()
            R.id.split_call_button -> presenter.splitCalls()
        }
    }

    /**
     * Returns true only when the device has the picture-in-picture feature, the presenter reports
     * PIP enabled and permitted, and remote video is active. The checks run in that order and stop
     * at the first one that fails.
     */
    fun canEnterPipMode(): Boolean {
        val activity = activity
        if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            if (presenter.isPipFeatureEnabled) {
                if (presenter.isPipPermissionGranted) {
                    if (presenter.isActiveRemoteVideo()) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Runs when the user leaves the activity, such as by pressing Home. PIP is tried only on API
     * 26 and above, where PictureInPictureParams exists.
     */
    override fun onUserLeaveHint()
    {
        super.onUserLeaveHint()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (canEnterPipMode()) {
                enterPipMode()
            }
        }
    }

    protected fun enterPipMode() {

        // If the activity is already in PIP, nothing is requested again.
        if (AndroidUtils.isInPictureInPictureMode(activity))
            return

        val builder = PictureInPictureParams.Builder()

        // A 2:3 width-to-height ratio gives a portrait window.
        builder.setAspectRatio(Rational(2, 3))

        // Entering PIP can throw, for example when the activity does not support it. The failure
        // is only logged, and the screen stays as it was.
        try
        {
            val ret = activity.enterPictureInPictureMode(builder.build())

            Log.d(TAG, "PIP mode entered: $ret")
        }
        catch (e: Exception)
        {
            Log.fail(TAG, "Fail to enterPipMode: $e")
        }
    }

    /**
     * Starts from a menu holding every output, removes the items for unsupported devices and
     * checks the item for the active one. A pick sets the matching EPhoneAudioOutput on the
     * presenter.
     */
    private fun showAudioOutputPopup(v: View)
    {
        val audioOutputPicker = PopupMenu(activity, v)
        audioOutputPicker.inflate(R.menu.audio_output_picker)

        val pickerMenu: Menu = audioOutputPicker.menu
        val supportedDevices: EnumSet<EAudioOutput> = presenter.getSupportedOutputDevices()

        for (audioOutput in EAudioOutput.values()) {
            if (!supportedDevices.contains(audioOutput)) {
                pickerMenu.removeItem(audioOutput.getMenuId())
            }
        }

        // Expects the active output device to be one of the supported ones, so that its menu item
        // is still in the menu.
        val currentMenuItem: MenuItem = pickerMenu.findItem(
                presenter.getActiveOutputDevice().getMenuId()
        )
        currentMenuItem.isChecked = true

        audioOutputPicker.onMenuItemClickWithCatch { menuItem ->
            when (menuItem.itemId) {
                R.id.audio_output_speaker -> {
                    presenter.setOutputDevice(EPhoneAudioOutput.eSpeakerPhone)
                }
                R.id.audio_output_earpiece -> {
                    presenter.setOutputDevice(EPhoneAudioOutput.eHandsetEarpiece)
                }
                R.id.audio_output_headset -> {
                    presenter.setOutputDevice(EPhoneAudioOutput.eWiredHeadset)
                }
                R.id.audio_output_bluetooth -> {
                    presenter.setOutputDevice(EPhoneAudioOutput.eBluetooth)
                }
            }
        }

        showPopupMenu(audioOutputPicker)
    }

    /**
     * Inflates every call option, removes the ones that do not apply to this call and device, and
     * then routes the user's pick to the presenter or to navigation.
     */
    private fun showCallOptionsPopup(v: View) {
        val popup = PopupMenu(activity, v)
        popup.inflate(R.menu.call_options)

        val menu: Menu = popup.menu
        // Recording
        val isPossible: Boolean = presenter.isRecordingPossible()
        val isTablet = AndroidUtils.Screen.isTablet(activity)

        // Recording items are hidden on tablets and whenever recording is not possible. Start and
        // stop are filtered separately, and each depends on its own presenter check.
        if (!isPossible || !presenter.canStartRecording() || isTablet) {
            menu.removeItem(R.id.call_option_recording_on)
        }
        if (!isPossible || !presenter.canStopRecording() || isTablet) {
            menu.removeItem(R.id.call_option_recording_off)
        }

        // Stats
        if (!presenter.canShowStats()) {
            menu.removeItem(R.id.call_option_call_stats)
        }

        // Transfer
        if (presenter.isTransferDisabled() || !presenter.canTransferBlind()) {
            menu.removeItem(R.id.call_option_transfer_blind)
        }
        if (presenter.isTransferDisabled() || !presenter.canTransferAttended()) {
            menu.removeItem(R.id.call_option_transfer_attended)
        }

        // Park
        if (presenter.isTransferDisabled() || !presenter.canPark()) {
            menu.removeItem(R.id.call_option_park)
        }

        // Star codes
        if (!presenter.isStarCodesEnabled) {
            menu.removeItem(R.id.call_option_star_codes)
        }

        // Video Tab Menu UI for tablet
        val isVideoToggleInvisible =
            if (isTablet) {
                !presenter.getViewProperties(R.id.call_screen_send_video_toggle).isEnabled()
            } else {
                false
            }

            if (!presenter.canStartVideo() || isVideoToggleInvisible) {
                menu.removeItem(R.id.call_option_add_video)
            }
            if (!presenter.canStopVideo() || isVideoToggleInvisible) {
                menu.removeItem(R.id.call_option_remove_video)
            }

        // Collab options are only for the moderator of a collab call
        if (!presenter.isCollabCall() || !presenter.isCurrentUserModerator()) {
            menu.removeItem(R.id.call_option_chime_disable)
            menu.removeItem(R.id.call_option_chime_enable)
            menu.removeItem(R.id.call_option_lock_conference)
            menu.removeItem(R.id.call_option_unlock_conference)
            menu.removeItem(R.id.call_option_copy_vccs_link)
            menu.removeItem(R.id.call_option_assign_video_floor_to_me)
            menu.removeItem(R.id.call_option_remove_floor)
            menu.removeItem(R.id.call_option_video_settings)

            menu.removeItem(R.id.collab_toolbar_network_recording_on)
            menu.removeItem(R.id.collab_toolbar_network_recording_off)
        } else {

            // For a moderator, each pair of opposite items keeps only the one that changes the
            // current state. For example, chime on removes "enable", a locked conference removes
            // "lock", and an assigned floor removes "assign".
            if (presenter.getChimeStatus()) {
                menu.removeItem(R.id.call_option_chime_enable)
            } else {
                menu.removeItem(R.id.call_option_chime_disable)
            }

            if (presenter.isConferenceLocked()) {
                menu.removeItem(R.id.call_option_lock_conference)
            } else {
                menu.removeItem(R.id.call_option_unlock_conference)
            }

            if (presenter.hasAssignedVideoFloor()) {
                menu.removeItem(R.id.call_option_assign_video_floor_to_me)
            } else {
                menu.removeItem(R.id.call_option_remove_floor)
            }
        }

        // On phones the collab items are removed again whatever the user's role, so they only show
        // on tablets. Removing an item that is already gone does nothing. The network recording
        // items are not removed here.
        if (!isTablet) {
            menu.removeItem(R.id.call_option_chime_disable)
            menu.removeItem(R.id.call_option_chime_enable)
            menu.removeItem(R.id.call_option_lock_conference)
            menu.removeItem(R.id.call_option_unlock_conference)
            menu.removeItem(R.id.call_option_copy_vccs_link)
            menu.removeItem(R.id.call_option_assign_video_floor_to_me)
            menu.removeItem(R.id.call_option_remove_floor)
            menu.removeItem(R.id.call_option_video_settings)
        }

        // The call-option and collab-toolbar recording ids lead to the same presenter calls.
        popup.onMenuItemClickWithCatch { menuItem ->
            when (menuItem.itemId) {

                R.id.call_option_recording_on, R.id.collab_toolbar_recording_on -> presenter.startRecording()
                R.id.call_option_recording_off, R.id.collab_toolbar_recording_off ->
                {
                    presenter.stopRecording()
                }

                R.id.call_option_call_stats -> coordinator.flow().goTo(ECallScreenList.CALL_STATS)

                // Star codes open as a screen for result. The chosen code comes back through
                // onNewMessage with STAR_CODES as the sender.
                R.id.call_option_star_codes -> showScreenForResult(EMainScreenList.STAR_CODES)


                R.id.call_option_transfer_blind -> coordinator.flow().goTo(ECallScreenList.TRANSFER_CALL)

                R.id.call_option_transfer_attended -> presenter.attendedTransfer()

                R.id.call_option_park -> presenter.parkCall()

                R.id.call_option_add_video -> presenter.startVideo()

                R.id.call_option_remove_video -> presenter.stopVideo()

                // Each collab toggle below changes the presenter state and then refreshes both
                // items of its pair, so the shown state matches the new value.
                R.id.call_option_chime_disable ->
                {
                    presenter.setChime(false)
                    presenter.requestViewPropertiesUpdate(
                            R.id.call_option_chime_disable,
                            R.id.call_option_chime_enable
                    )

                }

                R.id.call_option_chime_enable ->
                {
                    presenter.setChime(true)
                    presenter.requestViewPropertiesUpdate(
                            R.id.call_option_chime_disable,
                            R.id.call_option_chime_enable
                    )
                }

                R.id.call_option_lock_conference ->
                {
                    presenter.setLockConference(true)
                    presenter.requestViewPropertiesUpdate(
                            R.id.call_option_lock_conference,
                            R.id.call_option_unlock_conference
                    )

                }

                R.id.call_option_unlock_conference ->
                {
                    presenter.setLockConference(false)
                    presenter.requestViewPropertiesUpdate(
                            R.id.call_option_lock_conference,
                            R.id.call_option_unlock_conference
                    )

                }

                R.id.call_option_assign_video_floor_to_me ->
                {
                    presenter.assignVideoFloorToMe(true)
                    presenter.requestViewPropertiesUpdate(
                            R.id.call_option_remove_floor,
                            R.id.call_option_assign_video_floor_to_me
                    )
                }

                R.id.call_option_remove_floor ->
                {
                    presenter.assignVideoFloorToMe(false)
                    presenter.requestViewPropertiesUpdate(
                            R.id.call_option_remove_floor,
                            R.id.call_option_assign_video_floor_to_me
                    )
                }

                // Shown as a bottom sheet built in createDialog.
                R.id.call_option_video_settings ->  showDialog(DIALOG_COLLAB_VIDEO_SETTINGS)

                R.id.collab_toolbar_network_recording_off ->
                {
                    presenter.setNetworkRecording(false)
                }

                R.id.collab_toolbar_network_recording_on ->
                {
                    presenter.setNetworkRecording(true)
                }
            }
        }

        showPopupMenu(popup)
    }

    /**
     * The presenter is unsubscribed before the base stop runs, so events stop reaching this screen
     * first.
     */
    override fun onStop(finishing: Boolean)
    {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    /**
     * The presenter is destroyed only when it says it can be. Otherwise it is left alive when this
     * screen goes away.
     */
    override fun onDestroy(finishing: Boolean)
    {
        if (presenter.canDestroyPresenter())
        {
            destroyPresenter()
        }
        super.onDestroy(finishing)
    }


    /**
     * Applies each id once, in first-seen order. For example, [3, 5, 3] applies 3 and then 5.
     * blockingForEach runs on the calling thread and returns only after every id has been applied.
     */
    private fun applyViewProperties(viewIds: List<Int>)
    {
        Observable.fromIterable(viewIds)
            .distinct()
            .blockingForEach {
                applyViewProperties(it)
            }
    }

    /**
     * Ids with no view on this screen are skipped. Subclasses override this to add their own
     * per-view handling.
     */
    protected open fun applyViewProperties(viewId: Int)
    {
        getView(viewId)?.let {
            presenter.getViewProperties(viewId).apply(it)
        }
    }

    /**
     * The call's chat info, or an empty Bundle when the presenter has none, so the quick responses
     * screen always receives a bundle.
     */
    protected val inCallChatInfo: Bundle
        get() = presenter.getInCallChatBundle()?: Bundle()

    /**
     * Builds this screen's own dialogs by id. Any other id goes to the base class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog?
    {
        return when (which)
        {
            DIALOG_MAX_NUM_OF_CALLS_REACHED -> {
                AlertDialog.Builder(activity)
                    .setMessage(R.string.msgTooManyCalls)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .create()
            }

            DIALOG_COLLAB_VIDEO_SETTINGS -> {
                ScreenHolderDialog.builder(activity)
                    .screen(ECallScreenList.COLLAB_VIDEO_SETTINGS)
                    .bottomSheet()
                    .build()
            }

            // Back and outside taps cannot dismiss this prompt, so it closes only through its
            // buttons. Both buttons finish the decline with the bundle given to showDialog, and OK
            // schedules the reminder first.
            DIALOG_REMIND_PROMPT -> {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.tCallReminder)
                    .setMessage(R.string.tCallReminderPrompt)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        presenter.scheduleCallReminder()
                        finishDeclineAction(data)
                        toastLong(R.string.tCallReminderConfirmation)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        finishDeclineAction(data)
                    }
                    .setCancelable(false)
                    .create()
            }

            else -> super.createDialog(which, data)
        }
    }

    /**
     * Handles results and messages from other screens, chosen by sender identity.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum)
    {
        super.onNewMessage(message, sender)

        // A quick-response result closes the hangup dialog and declines using the message bundle,
        // which finishDeclineAction later sends as the decline message.
        if (sender === ECallScreenList.QUICK_RESPONSES) {
            dismissDialog(14536705)
            decline(message)
        }

        // The tablet coordinator reports which previews changed. Local video refreshes the local
        // preview. Remote video or screen share refreshes both the remote and the screenshare
        // previews. Otherwise, a fullscreen flag sets the page indicator's visibility.
        if (sender === ECallScreenList.GENBAND_CALL_COORDINATOR_TABLET)
        {
            if (message.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.key))
            {
                presenter.requestViewPropertiesUpdate(
                    AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.previewContainerId,
                    AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.mediaPreviewId
                )
            }

            val hasVideo = message.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.key)
            val hasShare = message.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.key)

            if (hasVideo || hasShare)
            {
                presenter.requestViewPropertiesUpdate(
                    AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId,
                    AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.mediaPreviewId
                )

                presenter.requestViewPropertiesUpdate(
                    AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId,
                    AbstractCallPresenter.MediaPreview.SCREENSHARE.mediaPreviewId
                )
            }
            else if (message.containsKey("KEY_MESSAGE_FULLSCREEN_MODE"))
            {
                val fullScreenEnabled = message.getBoolean("KEY_MESSAGE_FULLSCREEN_MODE")

                // Fullscreen on shows the page indicator. Fullscreen off makes it INVISIBLE, which
                // keeps its layout space.
                val visibility = if (fullScreenEnabled) View.VISIBLE else View.INVISIBLE
                presenter.getViewProperties(R.id.call_screen_page_indicator).setVisibility(visibility)

                applyViewProperties(R.id.call_screen_page_indicator)
            }

        }
        else if (sender === ECallScreenList.CALL_COORDINATOR_PHONE)
        {
            // A missing key reads as false. The presenter then recomputes its screen-share zoom
            // properties from the new flag.
            val isScreenShareZoomActive = message.getBoolean(SCREEN_SHARE_ZOOM_ACTIVE)
            presenter.screenshareZoomActive = isScreenShareZoomActive
            presenter.updateCollabScreenShareZoomProperties()
        }
        else if (sender === EMainScreenList.STAR_CODES)
        {
            // Bundle.getString yields null when the key is missing, and that value is passed on as
            // is.
            val starCode = message.getString("RESULT_SELECTED_STAR_CODE")
            val isDtmfSelected = message.getBoolean("RESULT_SELECTED_IS_DTMF")

            presenter.callStarCode(starCode, isDtmfSelected)
        }
    }

    /**
     * Star codes open in a dialog with style 0 and no title, carrying the caller's bundle. Any
     * other screen goes to the base class.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog
    {
        return when (whichScreen) {
            EMainScreenList.STAR_CODES -> ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.STAR_CODES)
                    .style(0)
                    .showTitle(false)
                    .bundle(data)
                    .build()

            else -> super.createDialogForResult(whichScreen, data)
        }
    }

    /**
     * Hides the decline view at once and then declines with no data, so no decline message is
     * sent.
     */
    protected fun startCallDecline(declineView: View) {
        presenter.getViewProperties(declineView.id).visibility = View.GONE
        applyViewProperties(declineView.id)

        decline(null)
    }

    /**
     * Hides the answer view at once, before asking the presenter to answer.
     */
    protected fun startCallAnswer(answerView: View)
    {
        presenter.getViewProperties(answerView.id).visibility = View.GONE
        applyViewProperties(answerView.id)

        presenter.answer()
    }

    /**
     * Opens quick responses for result with the call's chat info. The chosen response comes back
     * through onNewMessage, which declines the call with it. The click is also reported to
     * analytics.
     */
    protected fun startCallDeclineWithMessage()
    {
        val bundle = Bundle(1).apply {
            putParcelable("CHAT_INFO", inCallChatInfo)
        }
        showScreenForResult(ECallScreenList.QUICK_RESPONSES, 8, bundle)
        QuickRensponseActive.notifyClicked()
        BIAnalytics.get().reportUIClick("quick-responses-call-declined")
    }

    /**
     * When the presenter wants a reminder prompt, the data is handed to the dialog so that its
     * buttons can finish the decline. Otherwise the decline finishes right away.
     */
    private fun decline(data: Bundle?)
    {
        if (presenter.shouldShowDeclineReminder()) {
            showDialog(DIALOG_REMIND_PROMPT, data)
        } else {
            finishDeclineAction(data)
        }
    }

    /**
     * Hangs up first and then sends the decline message if data was given. The task is closed only
     * when the hangup ended the call.
     */
    private fun finishDeclineAction(data: Bundle?)
    {
        val hasCallEnded = presenter.hangup()
        if (data != null) {
            presenter.sendDeclineMessage(data)
        }

        if (!hasCallEnded)
            return

        activity.finishAndRemoveTask()
    }

    /**
     * Open so that subclasses can supply a different remote surface.
     */
    protected open fun getRemoteVideoSurface(): VideoRenderGLES20?
    {
        return mRemoteVideoSurface
    }

    protected fun getLocalVideoSurface(): VideoRenderGLES20?
    {
        return mLocalVideoSurface
    }

    /**
     * Both surfaces always render with rotation 0, including after a device orientation change.
     */
    private fun setLocalVideoOrientation()
    {
        mLocalVideoSurface?.setRenderingRotation(0)
    }

    protected fun setRemoteVideoOrientation()
    {
        mRemoteVideoSurface?.setRenderingRotation(0)
    }

    /**
     * Takes the local video surface from the presenter, detaches it from its current
     * parent and places it in the local video container, if the screen has one.
     * On API 25 the surface is set up again even if it already exists.
     */
    protected fun setupLocalVideoSurface()
    {
        // On API 25 the setup runs on every call. On other versions it runs only while no local
        // surface is held yet.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || mLocalVideoSurface == null)
        {
            val localVideo: SurfaceView? = presenter.getLocalVideoSurface()

            if (localVideo == null)
                return

            // A view can have only one parent, so the surface is detached from wherever it was
            // before it is added here.
            localVideo.parent?.let {
                (it as ViewGroup).removeView(localVideo)
            }

            // The presenter's surface must be a VideoRenderGLES20, or this cast throws.
            mLocalVideoSurface = localVideo as VideoRenderGLES20
            mLocalVideoSurface?.setRenderingMode(EVideoRenderingMode.CenterInside.ordinal)
            localVideo.setBackgroundColor(Color.TRANSPARENT)

            setLocalVideoOrientation()

            // Without a local container, the surface is kept and configured but not shown.
            val container: ViewGroup = getLocalVideoContainer() ?: return

            container.removeAllViews()
            container.addView(mLocalVideoSurface as View)

            // On API 26 the local view uses media-overlay z-order. On other versions it is placed
            // on top of the window.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            {
                localVideo.setZOrderOnTop(true)
            }
            else
            {
                localVideo.setZOrderMediaOverlay(true)
            }

            // The tap-to-send view is added after the surface, so it draws above it within the
            // container.
            getTapToSendView()?.let { container.addView(it) }

            container.bringToFront()
            localVideo.bringToFront()
        }
    }

    /**
     * Unlike the local setup, this runs on every call and reattaches the presenter's remote
     * surface to this screen's container. If the presenter has no surface, nothing changes.
     */
    protected fun setupRemoteVideoSurface()
    {
        val remoteVideo: SurfaceView? = presenter.getRemoteVideoSurface()
        if (remoteVideo == null) {
            return
        }

        mRemoteVideoSurface = remoteVideo as VideoRenderGLES20
        mRemoteVideoSurface?.setRenderingMode(EVideoRenderingMode.CenterInside.ordinal)

        // An opaque light gray background.
        remoteVideo.setBackgroundColor(Color.argb(255, 209, 209, 209))

        setRemoteVideoOrientation()

        remoteVideo.parent?.let {
            (it as ViewGroup).removeView(mRemoteVideoSurface as View)
        }

        getRemoteVideoContainer()?.let {
            it.removeAllViews()
            it.addView(mRemoteVideoSurface as View)

            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            {
                remoteVideo.setZOrderMediaOverlay(true)
            }
        }

        // Brings the local preview back above the remote video after the remote view has been
        // added.
        getLocalVideoContainer()?.let {
            it.bringToFront()
            mLocalVideoSurface?.bringToFront()
        }
    }

    /**
     * Prepares a WebView for screen share. Initial scale 1, overview mode and a wide viewport fit
     * the page to the view's width, and JavaScript and DOM storage are enabled.
     */
    protected fun setupScreenShare(screenShareView: WebView) {
        with (screenShareView) {
            webViewClient = WebViewClient()

            setInitialScale(1)

            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
    }

    override fun getTitle(): String? = "REPORT THIS BUG!"

    companion object
    {
        // Dialog ids handled in createDialog. SCREEN_SHARE_ZOOM_ACTIVE is the message key read
        // from the phone call coordinator in onNewMessage.
        protected const val DIALOG_REMIND_PROMPT = 13631489
        protected const val DIALOG_COLLAB_VIDEO_SETTINGS = 13631490
        protected const val DIALOG_MAX_NUM_OF_CALLS_REACHED = 13631491
        const val SCREEN_SHARE_ZOOM_ACTIVE = "SCREEN_SHARE_ZOOM_ACTIVE"
    }
}
