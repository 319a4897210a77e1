/*
 * Shows the end-user agreement as a wizard step and lets the user accept it or leave. onCreate
 * picks one of two display paths from presenter settings: a WebView with JavaScript enabled, fed
 * the description as HTML, or a scrolling text view filled as HTML or as plain text. Accepting
 * stores the agreement through the presenter and advances the wizard, while declining sends the
 * flow to the kill page. The presenter is subscribed between onStart and onStop.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.EulaPresenter

@Layout(R.layout.wizard_permission_layout)
class EulaScreen : AbstractPermissionScreen<EulaPresenter>() {
    public override fun getPresenterClass(): Class<EulaPresenter> {
        return EulaPresenter::class.java
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckBox!!.visibility = GONE


        if (presenter.requiresWebViewForEula()) {
            mScrollView!!.visibility = GONE
            mWebView!!.visibility = VISIBLE
            // The WebView path is only valid together with the HTML setting; any other combination
            // throws during onCreate, so the two presenter flags have to be enabled together.
            if (!presenter.requiresHtmlEula()) throw IllegalArgumentException("WebView EULA can be used only with HTML EULA setting enabled too")
            mWebView!!.settings.javaScriptEnabled = true
            mWebView!!.loadDataWithBaseURL(null, presenter.description, "text/html; charset=utf-8", "UTF-8", null)
        } else {
            mScrollView!!.visibility = VISIBLE
            mWebView!!.visibility = GONE

            if (presenter.requiresHtmlEula()) {
                AndroidUtils.setHtml(mDescription!!, presenter.description)
            } else {
                mDescription!!.text = presenter.description
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_left -> {
                // Each button disables the other one before navigating, so a second quick tap
                // cannot send the flow both ways; storeEula runs only on the accept path.
                mRightButton!!.isClickable = false
                coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
            }
            R.id.wizard_button_right -> {
                mLeftButton!!.isClickable = false
                presenter.storeEula()
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }
}
