/*
 * Shows the subscription page in the shared permission layout and routes its two buttons. The left
 * one asks the coordinator flow for PAGE_KILL. The right one starts the store purchase and, when
 * that cannot start, replaces the description with a not-paid text.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.View
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.SubscriptionPresenter

/** The subscription page: subscribe through the store, or quit. */
@Layout(R.layout.wizard_permission_layout)
class SubscriptionScreen : AbstractPermissionScreen<SubscriptionPresenter>() {

    override fun getPresenterClass(): Class<SubscriptionPresenter> = SubscriptionPresenter::class.java

    override fun getTitle(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page offers no never-show option, so the checkbox inherited from the permission
        // layout is hidden.
        mCheckBox!!.visibility = View.GONE
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_left -> coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
            // The page stays open after a started purchase; only a false result changes what is
            // shown.
            R.id.wizard_button_right -> if (!presenter.subscribe(activity)) {
                mDescription!!.text = getString(R.string.tSubscriptionNotPaid)
            }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}
