/*
 * Wizard step that asks for microphone access. onCreate shows the skip button and the never-show
 * checkbox only where the presenter allows them. The right button goes through the inherited
 * requestPermission helper with a label string, and the left button skips, saving the checkbox and
 * advancing. The result handler advances on a grant, or on a denial once the system no longer
 * offers a rationale; otherwise it keeps the user on this screen to try again.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.MicrophonePermissionPresenter

@Layout(R.layout.wizard_permission_layout)
class MicrophonePermissionScreen : AbstractPermissionScreen<MicrophonePermissionPresenter>() {
    public override fun getPresenterClass(): Class<MicrophonePermissionPresenter> {
        return MicrophonePermissionPresenter::class.java
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (presenter.shouldShowLeftButton()) {
            mLeftButton!!.visibility = VISIBLE
        } else {
            mLeftButton!!.visibility = GONE
        }

        if (presenter.shouldShowCheckBoxButton()) {
            mCheckBox!!.visibility = VISIBLE
        } else {
            mCheckBox!!.visibility = GONE
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_right -> requestPermission(Manifest.permission.RECORD_AUDIO, RECORD_AUDIO_REQUEST_CODE, getString(R.string.tPermissionMicrophone))
            R.id.wizard_button_left -> {
                presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results tagged with this screen's request code and naming RECORD_AUDIO first are
        // handled. The checkbox state is stored for every such result, whichever branch runs.
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            if (grantResults.isNotEmpty() &&
                    permissions.isNotEmpty() &&
                    Manifest.permission.RECORD_AUDIO == permissions[0]) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
                } else if (!shouldShowPermissionRationale()) {
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
                }
                presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
            }
        }
    }

    private fun shouldShowPermissionRationale(): Boolean {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
    }

    companion object {
        private const val RECORD_AUDIO_REQUEST_CODE = 113
    }
}
