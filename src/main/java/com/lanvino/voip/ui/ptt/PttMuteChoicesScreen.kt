/*
 * Offers PTT mute durations as buttons, and each button calls the matching presenter method and
 * then closes the dialog that holds this screen. Tapping the root view quickly and repeatedly
 * opens a debug screen. Each root tap is timed against the previous one and counted. The debug
 * screen is then shown for result in a dialog built by createDialogForResult.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant

@Layout(R.layout.ptt_mute_choices)
class PttMuteChoicesScreen : AbstractScreen<PttMuteChoicesPresenter>() {

	override fun getPresenterClass(): Class<PttMuteChoicesPresenter> =
		PttMuteChoicesPresenter::class.java

	@Clickable
	@InjectView(R.id.ptt_mute_choices_root)
	private var rootView: View? = null

	@Clickable
	@InjectView(R.id.ptt_mute_5_button)
	private var mute5Button: Button? = null

	@Clickable
	@InjectView(R.id.ptt_mute_10_button)
	private var mute10Button: Button? = null

	@Clickable
	@InjectView(R.id.ptt_mute_15_button)
	private var mute15Button: Button? = null

	@Clickable
	@InjectView(R.id.ptt_mute_until_i_turn_back_on_button)
	private var muteUntilITurnBackOnButton: Button? = null

	/**
	 * Starts at construction time, so a root tap within one second of the screen being created
	 * already counts as quick.
	 */
	private var lastRootViewClick : Instant = Clock.systemUTC().instant()
	private var debugViewCounter = 0

	override fun onClick(v: View) {
		super.onClick(v)
		when (v.id) {
			R.id.ptt_mute_choices_root -> rootViewClicked()
			R.id.ptt_mute_5_button -> {
				presenter.mute5()
				dismissScreenHolderDialog()
			}
			R.id.ptt_mute_10_button -> {
				presenter.mute10()
				dismissScreenHolderDialog()
			}
			R.id.ptt_mute_15_button -> {
				presenter.mute15()
				dismissScreenHolderDialog()
			}
			R.id.ptt_mute_until_i_turn_back_on_button -> {
				presenter.muteUntilITurnBackOn()
				dismissScreenHolderDialog()
			}
		}
	}

	override fun onPresenterEvent(event: PresenterEvent) {}
	override fun getTitle(): String? =
		null

	/**
	 * A tap less than one second after the previous one increments the counter, and a slower tap
	 * resets it to 0. Example: a slow first tap gives 0, and nine quick taps reach 9 and open the
	 * debug screen. Each further quick tap keeps the count at 9 or more and opens it again.
	 */
	private fun rootViewClicked() {
		val currentInstant = Clock.systemUTC().instant()
		val tooSoon = currentInstant < lastRootViewClick.plus(Duration.ofSeconds(1))
		lastRootViewClick = currentInstant
		if (tooSoon){
			debugViewCounter++
		} else {
			debugViewCounter = 0
		}
		if (debugViewCounter >= 9) {
			showDebugInfoDialog()
		}
	}

	private fun showDebugInfoDialog() = showScreenForResult(EMainScreenList.PTT_DEBUG_SCREEN)

	/**
	 * Only the debug screen gets a custom dialog; other screens fall through to the base class
	 * behaviour.
	 */
	override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
		return if (whichScreen == EMainScreenList.PTT_DEBUG_SCREEN) {
			ScreenHolderDialog.builder(activity)
				.screen(whichScreen)
				.style(6)
				.bundle(data)
				.build()
		} else super.createDialogForResult(whichScreen, data)
	}
}
