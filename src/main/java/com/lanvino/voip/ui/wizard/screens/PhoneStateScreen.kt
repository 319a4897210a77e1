/*
 * Wizard step that requires phone-state access before the wizard can continue. The right button
 * chooses between an explanatory dialog, a trip to the app's system settings, or a direct
 * permission request, depending on the rationale flag and on whether the presenter records an
 * earlier request. The left button sends the flow to the kill page, so this step cannot be
 * skipped. A granted result publishes true to PhoneStatePermissionObservable, registers the
 * onboarding device and advances, while a refusal is only recorded. In debug mode an extra
 * backdoor view is shown, which calls the presenter before requesting the permission.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.PhoneStatePresenter

@Layout(R.layout.wizard_permission_layout)
class PhoneStateScreen : AbstractPermissionScreen<PhoneStatePresenter>() {
    public override fun getPresenterClass(): Class<PhoneStatePresenter> {
        return PhoneStatePresenter::class.java
    }

    override fun getTitle(): String? {
        return null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckBox?.visibility = GONE
        if (presenter.shouldShowLeftButton()) {
            mLeftButton!!.visibility = VISIBLE
        } else {
            mLeftButton!!.visibility = GONE
        }

        if (presenter.isDebugMode) {
            mBackdoor!!.visibility = VISIBLE
        } else {
            mBackdoor!!.visibility = GONE
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_right -> {
                // Order matters here. The rationale dialog wins while the system still offers one.
                // Once it does not, and the presenter says the permission was already presented, a
                // new request would not show a prompt, so the user is sent to settings instead.
                if (shouldShowPermissionRationale()) {
                    showDialog(DIALOG)
                } else if (presenter.permissionPresented()) { //user checked "do not ask again"
                    toastLong(getString(R.string.tPleaseAllowPhoneState))
                    propagateToSettingsActivity()
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), PHONE_STATE_REQUEST_CODE)
                }
            }
            R.id.wizard_button_left -> coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
            R.id.backdoor -> {
                presenter.activateBackdoor()
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), PHONE_STATE_REQUEST_CODE)
            }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() &&
                permissions.isNotEmpty() &&
                Manifest.permission.READ_PHONE_STATE == permissions[0]) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PhoneStatePermissionObservable.setNewValue(true)
                presenter.registerOnboardingDevice()
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            } else {
                presenter.storeRequestPermission()
            }
        }
    }

    override fun createDialog(which: Int, extras: Bundle?): Dialog? {
        return if (which == DIALOG) {
            // The dialog is not cancelable, so it closes only through OK, which issues the same
            // permission request as the direct path.
            AlertDialog.Builder(activity)
                    .setTitle(R.string.tPhonePermission)
                    .setMessage(LocalString.getExtStr(activity, R.string.tPhoneStateDescription))
                    .setCancelable(false)
                    .setPositiveButton(R.string.tOk) { dialog, which -> ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), PHONE_STATE_REQUEST_CODE) }
                    .create()
        } else super.createDialog(which, extras)
    }

    private fun shouldShowPermissionRationale(): Boolean {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
    }

    private fun propagateToSettingsActivity() {
        // Opens this app's details page in system settings, then finishes the current activity
        // after starting it.
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.parse("package:${activity.packageName}")
        }
        activity.run {
            startActivity(intent)
            finish()
        }
    }

    companion object {
        /**
         * Dialog id matched in createDialog; any other id falls through to the superclass.
         */
        private const val DIALOG = 13631590
        private const val PHONE_STATE_REQUEST_CODE = 101
    }
}
