/*
 * Wizard step that asks for fine location access. The right button starts the system request, and
 * the left button skips, saving the checkbox as the presenter's never-show flag and advancing.
 * When a result arrives for the fine-location permission, the checkbox value is stored and the
 * wizard advances, whether access was granted or refused.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.content.pm.PackageManager
import android.view.View

import androidx.core.app.ActivityCompat

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.LocationServicePresenter

@Layout(R.layout.wizard_permission_layout)
class LocationServiceScreen : AbstractPermissionScreen<LocationServicePresenter>() {
    public override fun getPresenterClass(): Class<out LocationServicePresenter> {
        return LocationServicePresenter::class.java
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_right -> ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
            R.id.wizard_button_left -> {
                presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is matched on the first permission name, not on the request code. An empty
        // result, which Android delivers when the request is interrupted, leaves the screen in
        // place.
        if (grantResults.isNotEmpty() &&
                permissions.isNotEmpty() &&
                Manifest.permission.ACCESS_FINE_LOCATION == permissions[0]) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                presenter.storeNeverShowScreen(!activity.shouldShowRequestPermissionRationale(permissions[0]))
            }
            presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    companion object {
        private const val LOCATION_REQUEST_CODE = 127
    }
}
