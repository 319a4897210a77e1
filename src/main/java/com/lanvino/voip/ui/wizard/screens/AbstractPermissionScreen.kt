/*
 * Provides the shared base for the wizard's permission screens. It declares the views of the
 * common permission layout, each tied to a resource id and to branding color settings. On creation
 * it fills the logo, title, description and both button labels from the presenter. Subclasses
 * choose the presenter type, call super.onCreate first so these views are filled, and then handle
 * visibility and clicks themselves.
 */
package com.lanvino.voip.ui.wizard.screens

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorImageView
import com.lanvino.common.uiframework.branding.ColorText
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateList
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter

/**
 * The presenter must extend AbstractPermissionPresenter, because onCreate reads the logo, title,
 * description and both labels from it.
 */
abstract class AbstractPermissionScreen<Presenter : AbstractPermissionPresenter?> : AbstractWizardScreen<Presenter>() {
    @InjectView(R.id.wizard_top_container)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    protected var mTopContainer: RelativeLayout? = null
    @InjectView(R.id.wizard_button_container)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    protected var mButtonContainer: RelativeLayout? = null
    @InjectView(R.id.wizard_content_scroller)
    protected var mScrollView: ScrollView? = null
    @InjectView(R.id.wizard_logo)
    @ColorImageView(ESetting.ColorSegControl)
    protected var mLogo: ImageView? = null
    @InjectView(R.id.wizard_title)
    @ColorText(ESetting.ColorSegControl)
    protected var mTitle: TextView? = null
    @InjectView(R.id.backdoor)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    @ColorText(ESetting.ColorSegControl)
    @Clickable
    protected var mBackdoor: TextView? = null
    @InjectView(R.id.wizard_desc)
    protected var mDescription: TextView? = null
    @InjectView(R.id.wizard_content_webview)
    protected var mWebView: WebView? = null
    /**
     * Subclasses read its checked state to decide whether to store the screen as never shown again
     * and to enable or fade the right button; some subclasses hide it entirely.
     */
    @InjectView(R.id.wizard_dont_ask_again)
    @Clickable
    protected var mCheckBox: CheckBox? = null
    @InjectView(R.id.wizard_button_left)
    @ColorTextContrastedStateList(normalColor = ESetting.ColorSegControl, backgroundOnTouch = ESetting.ColorSelection)
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    @Clickable
    protected var mLeftButton: Button? = null
    @InjectView(R.id.wizard_button_right)
    @ColorTextContrastedStateList(normalColor = ESetting.ColorSegControl, backgroundOnTouch = ESetting.ColorSelection)
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    @Clickable
    protected var mRightButton: Button? = null
    /**
     * Subclasses that override this must call super first, because it fills the shared views that
     * they then change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The logo drawable is resolved against a theme wrapped with WizardLogoStyle, so any theme
        // attributes it uses come from that style rather than from the activity's own theme.
        val wrappedCtx: Context = ContextThemeWrapper(activity, R.style.WizardLogoStyle)
        val theme: Resources.Theme = wrappedCtx.theme
        // These !! assertions throw if the view fields are still null after super.onCreate, so the
        // views must be bound before this point.
        mLogo!!.setImageDrawable(resources.getDrawable(presenter.logo, theme))
        mTitle!!.text = presenter.title
        mDescription!!.text = presenter.description
        mLeftButton!!.text = presenter.labelLeft
        mRightButton!!.text = presenter.labelRight
    }

    /**
     * Returns true whatever willGoToParent is; none of the subclasses shown here override it.
     */
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        return true
    }
}
