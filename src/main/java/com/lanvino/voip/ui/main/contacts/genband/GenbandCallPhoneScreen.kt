/*
 * Phone call screen that adds Genband controls to the base call screen: a voice push container, a
 * push-to-cell button and a voice mail button. It can also hide one answer option. The buttons
 * take their tint and ripple from branding colours through annotations, and their clicks go
 * through the framework's @Clickable handling.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClicked
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.screens.CallPhoneScreen

@Layout(R.layout.call_activity_call_screen_v2)
class GenbandCallPhoneScreen : CallPhoneScreen<GenbandCallPhonePresenter>() {

    @InjectView(R.id.call_screen_voice_push_container)
    private lateinit var mVoicePushContainer: ViewGroup

    @InjectView(R.id.call_screen_push_to_cell)
    @Clickable
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    var mPushToCell: ImageView? = null

    @InjectView(R.id.call_screen_voice_mail)
    @Clickable
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    var mVoiceMail: ImageView? = null

    override fun getPresenterClass(): Class<GenbandCallPhonePresenter> {
        return GenbandCallPhonePresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked after super.onCreate so the base screen's setup is done; when the presenter
        // reports CCCD enabled for the account, the answer panel's right option is hidden.
        if (presenter.shouldHideAnswerButton()) {
            mAnswerPanel!!.setRightOptionVisible(false)
        }
    }

}
