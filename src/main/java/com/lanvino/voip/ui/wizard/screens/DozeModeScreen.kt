/*
 * Runs the wizard step that asks to exempt the app from battery optimizations. The presenter
 * decides whether the decline button and the "don't ask again" box are shown. The right button
 * sends the system request for this package, and the wizard advances only when that activity
 * reports success. Declining advances directly. Both exits store the checkbox state as the
 * never-show-again choice.
 */
package com.lanvino.voip.ui.wizard.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.DozeModePresenter

@Layout(R.layout.wizard_permission_layout)
class DozeModeScreen : AbstractPermissionScreen<DozeModePresenter>() {

    override fun getPresenterClass(): Class<DozeModePresenter> {
        return DozeModePresenter::class.java
    }
    
    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(pe: PresenterEvent) {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (presenter.shouldShowLeftButton()) {
            mLeftButton!!.visibility = View.VISIBLE
        } else {
            mLeftButton!!.visibility = View.GONE
        }
        if (presenter.shouldShowCheckBoxButton()) {
            mCheckBox!!.visibility = View.VISIBLE
        }
        else{
            mCheckBox!!.visibility = android.view.View.GONE
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.wizard_button_right) {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The package: URI names this app as the one to exempt.
            intent.data = Uri.parse("package:" + activity.packageName)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // If no activity matches the intent directly, the intent is wrapped in a chooser and
            // started with the same request code, so onActivityResult handles both paths.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(intent, StartActivityForResultRequestCode.REQ_CODE_DOZE_PERMISSION)
            } else {
                Log.i(TAG, "onClick: request doze permission using chooser")
                activity.startActivityForResult(Intent.createChooser(intent, getString(R.string.tIntentAppChooserTitle)), StartActivityForResultRequestCode.REQ_CODE_DOZE_PERMISSION)
            }
        } else if (v.id == R.id.wizard_button_left) {
            presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        } else if (v.id == R.id.wizard_dont_ask_again) {
            // Checking the box disables and fades the right button; unchecking enables it and
            // restores full alpha.
            updateButtonState(mRightButton, mCheckBox!!.isChecked)
        }
    }

    /**
     * onStart and onStop only pass through to the base class.
     */
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
    }

    override fun onActivityResult(a: Activity, requestCode: Int, resultCode: Int, i: Intent?) {
        super.onActivityResult(a, requestCode, resultCode, i)
        // Any other result code, such as a cancelled request, leaves the user on this screen to
        // try again or decline.
        if (requestCode == StartActivityForResultRequestCode.REQ_CODE_DOZE_PERMISSION && resultCode == DOZE_RESULT_OK) {
            presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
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

    companion object {
        private const val TAG = "DozeModeScreen"
        /**
         * -1 is the value of Activity.RESULT_OK.
         */
        private val DOZE_RESULT_OK = -1
    }
}
