/*
 * Shows a debug text screen fed by its presenter: on start it binds the presenter's debugInfos
 * stream to the text view and then asks the presenter to query endpoints, and the dismiss label
 * closes the dialog that holds the screen.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorText
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.ptt_debug_screen)
class PttDebugScreen : AbstractScreen<PttDebugPresenter>() {

	override fun getPresenterClass(): Class<PttDebugPresenter> =
		PttDebugPresenter::class.java

	@InjectView(R.id.ptt_debug_screen_text)
	private lateinit var textView: TextView

	@Clickable
	@ColorText(ESetting.ColorBrandTint)
	@RippleOnTouchBounded(ESetting.ColorSelection)
	@InjectView(R.id.ptt_debug_screen_dismiss)
	private var dismiss: TextView? = null

	override fun onStart(savedInstanceState: Bundle?) {
		super.onStart(savedInstanceState)
		// The subscription is made before queryEndpoints runs, so the text view is already
		// listening when the query produces results. Each emission replaces the whole text.
		presenter.debugInfos.subscribeOnStart(mStartStopDisposables) {
			textView.text = it
		}
		presenter.queryEndpoints()
	}

	override fun onClick(v: View) {
		if (v.id == R.id.ptt_debug_screen_dismiss) {
			dismissScreenHolderDialog()
		}
		super.onClick(v)
	}

	/**
	 * No presenter events are handled and no title is shown.
	 */
	override fun onPresenterEvent(event: PresenterEvent) {}
	override fun getTitle(): String? =
		null
}
