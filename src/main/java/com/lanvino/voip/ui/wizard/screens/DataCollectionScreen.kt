/*
 * Shows the analytics consent step. Each button records whether tracking is accepted, then the
 * screen marks data collection as complete and leaves. If the creation bundle marks the screen as
 * opened from the main coordinator, it closes its holding dialog instead of advancing the wizard
 * page.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

@Layout(R.layout.wizard_permission_layout)
internal class DataCollectionScreen<Presenter : DataCollectionPresenter?> : AbstractPermissionScreen<Presenter>() {

    override fun getPresenterClass(): Class<Presenter> {
        return DataCollectionPresenter::class.java as Class<Presenter>
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(pe: PresenterEvent) {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parseBundle(savedInstanceState)
        // The checkbox is hidden, so only the two buttons lead out of this screen.
        mCheckBox!!.visibility = View.GONE
        updateLogo()
    }

    private fun parseBundle(bundle: Bundle?) {
        // If the bundle or the key is missing, fromMainCoordinator keeps its default of false and
        // the wizard advances normally.
        if (bundle != null && bundle.containsKey("DATA_COLLECTION_FROM_MAIN_COORDINATOR")) {
            fromMainCoordinator = bundle.getBoolean("DATA_COLLECTION_FROM_MAIN_COORDINATOR")
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.wizard_button_right) {
            presenter.storeAnalyticsTracking(true) // accept Data Collection button
        } else if (v.id == R.id.wizard_button_left) {
            presenter.storeAnalyticsTracking(false) // reject Data Collection button
        }
        // This runs for every click that reaches this point, including ids other than the two
        // buttons; those clicks skip storing a tracking choice.
        presenter.storeCompleteDataCollection()
        if (fromMainCoordinator) {
            dismissScreenHolderDialog()
        } else {
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    private fun updateLogo() {
        // override default height and width
        mLogo!!.layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
        mLogo!!.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        mLogo!!.requestLayout()
    }

    private var fromMainCoordinator = false

}
