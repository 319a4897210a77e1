/*
 * Drives the wizard step that asks for the draw-over-other-apps permission used for call heads.
 * The right button opens the system overlay permission screen. When that screen returns, the
 * permission is polled for about a second, and the wizard advances as soon as the permission is
 * granted or when polling ends. The left button declines. The checkbox records "don't ask again"
 * and disables the right button. Every exit stores the checkbox state and sets whether call heads
 * are used before the wizard moves to the next page.
 */
package com.lanvino.voip.ui.wizard.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.showManageOverlayPermissionActivity
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.CallHeadPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

@Layout(R.layout.wizard_permission_layout)
internal class CallHeadScreen<Presenter : CallHeadPresenter?> : AbstractPermissionScreen<Presenter>() {

    override fun getPresenterClass(): Class<Presenter> {
        // This is an unchecked cast: the presenter class is always CallHeadPresenter, whatever
        // Presenter is bound to.
        return CallHeadPresenter::class.java as Class<Presenter>
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(pe: PresenterEvent) {}
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.wizard_button_right) {
            try {
                showManageOverlayPermissionActivity(activity, StartActivityForResultRequestCode.DRAW_OVERLAYS_CALL_HEADS_SCREEN)
            } catch (e: Exception) {
                Log.e("CallHeadScreen", "showManageOverlayPermissionActivity exception: $e")
            }
            // This runs even when the launch threw; the button stays disabled until goToNextScreen
            // enables it again.
            mRightButton!!.isEnabled = false
        } else if (v.id == R.id.wizard_button_left) {
            presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
            presenter.setUseCallHeads(false)
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        } else if (v.id == R.id.wizard_dont_ask_again) {
            // Checking the box disables and fades the right button, and unchecking restores it; in
            // both cases call heads are turned off.
            updateButtonState(mRightButton, mCheckBox!!.isChecked)
            presenter.setUseCallHeads(false)
        }
    }

    override fun onActivityResult(a: Activity, requestCode: Int, resultCode: Int, i: Intent?) {
        super.onActivityResult(a, requestCode, resultCode, i)
        if (requestCode == StartActivityForResultRequestCode.DRAW_OVERLAYS_CALL_HEADS_SCREEN) {
            // poll the overlay permission for a short while after returning from the settings screen
            disposablePermissionResult = Observable.intervalRange(1, 10, 0, 100, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        // This is reached only when no tick has advanced the screen, because
                        // goToNextScreen disposes the subscription; it lets the user continue,
                        // with call heads off, when the permission never shows up.
                        if (!BriaGraph.permissionChecker.specialPermissions.canDrawOverlays()) {
                            goToNextScreen()
                        }
                    }
                    .subscribe({
                        if (BriaGraph.permissionChecker.specialPermissions.canDrawOverlays()) {
                            goToNextScreen()
                        }
                    }, { throwable -> Log.e("CallHeadScreen", "onActivityResult error: $throwable") })
        }
    }

    private fun goToNextScreen() {
        mRightButton!!.isEnabled = true
        // Stores the permission's state at this moment, so call heads are enabled only if overlays
        // are actually allowed now.
        presenter.setUseCallHeads(BriaGraph.permissionChecker.specialPermissions.canDrawOverlays())
        presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
        coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        // Disposing stops the remaining ticks and the completion callback, so each return from
        // settings advances the wizard only once.
        dispose(disposablePermissionResult)
    }

    private fun updateButtonState(button: Button?, isCheckBoxChecked: Boolean) {
        if (isCheckBoxChecked) {
            button!!.isEnabled = false
            button.alpha = FADED_ALPHA
        } else {
            button!!.isEnabled = true
            button.alpha = FULL_ALPHA
        }
    }

    private var disposablePermissionResult: Disposable? = null
}
