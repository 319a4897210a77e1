/*
 * Drives the phone call screen. Each view is a nullable field tagged with a layout id, and many
 * fields also carry setting keys for background, text or icon colors. A keypad digit press sends
 * DTMF through the presenter and echoes the digit into the display name. The answer panel listener
 * is attached in onCreate and detached in onDestroy, and it turns panel actions into decline,
 * answer or decline-with-message calls. Presenter-driven property updates start or stop the
 * recording blink and can swap the menu icon. Both the DTMF button and a REQUEST_DTMF presenter
 * event open the DTMF dialer.
 */
package com.lanvino.voip.ui.call.screens

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.answer.AnswerView
import com.lanvino.common.customelements.internal.views.BlinkImageView
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorAnswerView
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawable
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorImageView
import com.lanvino.common.uiframework.branding.ColorText
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter

/**
 * Presenter is bounded by CallPhoneScreenPresenter, so the presenter can be cast to that type in
 * applyViewProperties and subclasses can narrow it to a subtype.
 */
@Layout(R.layout.call_activity_call_screen_v2)
open class CallPhoneScreen<Presenter : CallPhoneScreenPresenter> : AbstractCallScreen<Presenter>() {

    @InjectView(R.id.call_screen_top_bar_layout)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    var mHeaderContainer: ViewGroup? = null

    /**
     * Uses a background drawable tinted from the call background setting, unlike the header
     * container, which is filled solid.
     */
    @InjectView(R.id.call_screen_recording_icon_layout)
    @ColorBackgroundDrawable(ESetting.ColorCallBackground)
    var mInfoBarsRecordingLayout: ViewGroup? = null

    @InjectView(R.id.call_screen_account_bar)
    @ColorBackgroundSolid(ESetting.ColorCallBackground)
    @ColorText(ESetting.ColorCallText)
    var mInfoBarsAccount: TextView? = null

    @InjectView(R.id.call_screen_call_quality_layout)
    @ColorBackgroundDrawable(ESetting.ColorCallBackground)
    var mInfoBarsCallQualityContainer: LinearLayout? = null

    /**
     * Blinks only while the presenter marks it visible; see applyViewProperties.
     */
    @InjectView(R.id.call_screen_recording_icon)
    var mInfoBarsRecordingIcon: BlinkImageView? = null

    @InjectView(R.id.call_screen_recording_icon_outer)
    var mInfoBarsRecordingIconOuter: ImageView? = null

    @InjectView(R.id.call_screen_encrypted_img)
    var mInfoBarsEncrypted: ImageView? = null

    @InjectView(R.id.call_screen_call_quality_icon)
    var mInfoBarsCallQualityIcon: ImageView? = null

    @InjectView(R.id.call_screen_call_quality_text)
    var mInfoBarsCallQualityText: TextView? = null

    @InjectView(R.id.call_screen_call_state)
    @ColorText(ESetting.ColorCallText)
    var mCallState: TextView? = null

    @InjectView(R.id.call_screen_conf_participants)
    @ColorText(ESetting.ColorCallText)
    var mCallConferenceParticipants: TextView? = null

    @InjectView(R.id.call_screen_display_name)
    @ColorText(ESetting.ColorCallText)
    var mCallDisplayName: TextView? = null

    @InjectView(R.id.call_screen_timer)
    @ColorText(ESetting.ColorCallText)
    var mCallTimer: TextView? = null

    @InjectView(R.id.overlay_button_speaker_mute)
    private var mCollabOverlayContainer: ViewGroup? = null

    @InjectView(R.id.overlay_speaker_muted)
    var mCollabOverlayMuteSpeaker: ImageView? = null

    @InjectView(R.id.call_screen_footer_container)
    var mFooter: ViewGroup? = null

    /**
     * Uses both the call background and the call text colors, and its state changes reach
     * mAnswerListener.
     */
    @InjectView(R.id.call_screen_answer_view)
    @ColorAnswerView(backColor = ESetting.ColorCallBackground, foreColor = ESetting.ColorCallText)
    var mAnswerPanel: AnswerView? = null

    @InjectView(R.id.call_control_panel_layout)
    var mCallPanelContainer: ViewGroup? = null

    @Clickable
    @InjectView(R.id.call_screen_swap)
    var mSwapCalls: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_hangup)
    var mCallHangup: ImageView? = null

    @Clickable
    @InjectView(R.id.output_button)
    @ColorImageView(ESetting.ColorCallText)
    var mCallOutput: ImageView? = null

    @Clickable
    @InjectView(R.id.menu_button)
    @ColorImageView(ESetting.ColorCallText)
    var mCallMenu: ImageView? = null

    @InjectView(R.id.speaker_muted)
    var mSpeakerMute: ImageView? = null

    @Clickable
    @InjectView(R.id.button_hold)
    var mCallHold: TwoStateImageView? = null

    @Clickable
    @InjectView(R.id.button_mute)
    var mCallMute: TwoStateImageView? = null

    //Collaboration screen specific buttons
    @Clickable
    @InjectView(R.id.button_mute_vccs_container)
    private var mVccsMuteContainer: ViewGroup? = null

    @InjectView(R.id.button_mute_vccs_icon)
    private var mVccsMuteMainIcon: ImageView? = null

    @InjectView(R.id.button_mute_vccs_overlay)
    private var mVccsMuteOverlayIcon: ImageView? = null

    @Clickable
    @InjectView(R.id.overlay_button_mute_vccs)
    var mCollabOverlayMute: TwoStateImageView? = null

    @Clickable
    @InjectView(R.id.overlay_output_button)
    @ColorImageView(ESetting.ColorCallText)
    var mCollabOverlaySpeaker: ImageView? = null

    @Clickable
    @InjectView(R.id.dtmf_button)
    @ColorImageView(ESetting.ColorCallText)
    var mCallDtmf: ImageView? = null

    @Clickable
    @InjectView(R.id.call_screen_contact_button)
    @ColorImageView(ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    var mChevron: ImageView? = null

    @Clickable
    @InjectView(R.id.add_call_button)
    @ColorImageView(ESetting.ColorCallText)
    var mCallAddCall: ImageView? = null

    @Clickable
    @InjectView(R.id.merge_call_button)
    @ColorImageView(ESetting.ColorCallText)
    var mCallMergeCalls: ImageView? = null

    @Clickable
    @InjectView(R.id.split_call_button)
    @ColorImageView(ESetting.ColorCallText)
    var mCallSplitConference: ImageView? = null

    @Clickable
    @InjectView(R.id.padlock_button)
    @ColorImageView(ESetting.ColorCallText)
    var mPadlock: ImageView? = null

    /**
     * Handles only the twelve keypad ids and the DTMF button here, and passes every other click to
     * the superclass.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.dtmf0, R.id.dtmf1, R.id.dtmf2, R.id.dtmf3, R.id.dtmf4, R.id.dtmf5, R.id.dtmf6, R.id.dtmf7, R.id.dtmf8, R.id.dtmf9, R.id.dtmf_ast, R.id.dtmf_hash
            -> {
                // This compares the label with the presenter's stored text for the same view, so
                // the first digit replaces the name instead of joining it. For example, if the
                // label shows "Alice" and the presenter also holds "Alice", pressing 5 clears it
                // and leaves "5". Pressing 3 next finds "5" differs, so it appends and gives "53".
                val currentNumber: String = mCallDisplayName!!.text.toString()
                if (currentNumber == presenter.getViewProperties(mCallDisplayName!!.id).text) {
                    mCallDisplayName!!.text = ""
                }
                // Each keypad view's tag must be a String, or the cast throws. The tone is sent
                // before the digit is shown.
                presenter.sendDtmf(view.tag as String)
                mCallDisplayName!!.append(view.tag as String)
            }
            R.id.dtmf_button -> {
                coordinator.flow().goTo(ECallScreenList.DIALER_DTMF)
            }
            else -> super.onClick(view)
        }
    }

    /**
     * The cast is unchecked because generics are erased at runtime, so it always returns the base
     * presenter class unless a subclass overrides this.
     */
    override fun getPresenterClass(): Class<Presenter>? {
        return CallPhoneScreenPresenter::class.java as Class<Presenter>?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass runs first, and mAnswerPanel must be set by then because the !! throws on
        // null.
        super.onCreate(savedInstanceState)
        mAnswerPanel!!.setOnStateChangedListener(mAnswerListener)
    }

    override fun onDestroy(isFinish: Boolean) {
        super.onDestroy(isFinish)
        // Clearing the listener stops the panel from calling startCallAnswer or startCallDecline
        // on a destroyed screen.
        mAnswerPanel!!.setOnStateChangedListener(null)
    }

    /**
     * Created when the object is built, so it already exists when onCreate registers it.
     */
    private val mAnswerListener: AnswerView.OnAnswerViewStateChangedListener = object : AnswerView.OnAnswerViewStateChangedListener {
        override fun onAnswerViewStateChanged(view: AnswerView, action: Int) {
            when (action) {
                // Actions 0 to 5 are only logged, and any value outside 0 to 8 is ignored.
                0, 1, 2, 3, 4, 5 -> debug("Changed answer state to: $action")
                // Actions 6, 7 and 8 are the only ones that act on the call, passing the panel
                // itself where the call needs it.
                6 -> startCallDecline(mAnswerPanel!!)
                7 -> startCallAnswer(mAnswerPanel!!)
                8 -> startCallDeclineWithMessage()
            }
        }
    }

    override fun applyViewProperties(viewId: Int) {
        // Generic properties are applied first, then the screen-specific handling below reads the
        // same properties object.
        super.applyViewProperties(viewId)
        val p = presenter.getViewProperties(viewId)
        when (viewId) {
            // Any state other than VISIBLE, whether INVISIBLE or GONE, stops the blinking.
            R.id.call_screen_recording_icon -> if (p.visibility == View.VISIBLE) {
                mInfoBarsRecordingIcon!!.startBlinking()
            } else {
                mInfoBarsRecordingIcon!!.stopBlinking(true)
            }
            // Changes the image only when the presenter asks for the transfer icon; otherwise the
            // presenter's own image stays.
            R.id.menu_button -> if ((presenter as CallPhoneScreenPresenter).shouldReplaceMoreOptionsWithTransfer()) {
                p.setImageResource(R.drawable.btn_onestep_calltransfer)
            }
        }
    }

    override fun onPresenterEvent(e: PresenterEvent) {
        // The superclass sees every event first, and only REQUEST_DTMF gets extra handling here.
        super.onPresenterEvent(e)
        when (e.type) {
            // Goes to the same destination as a DTMF button click, so the dialer opens the same
            // way whether the presenter or the user asks.
            AbstractCallPresenter.Events.REQUEST_DTMF -> coordinator.flow().goTo(ECallScreenList.DIALER_DTMF)
        }
    }

    override fun getTitle(): String {
        return "REPORT THIS BUG!"
    }
}
