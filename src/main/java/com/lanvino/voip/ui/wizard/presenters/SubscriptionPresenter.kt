package com.lanvino.voip.ui.wizard.presenters

import android.app.Activity
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R

/**
 * The subscription page of the first-run wizard: without a subscription the app cannot be used,
 * so the page offers the store's subscription or quitting. A bought subscription restarts the
 * wizard (see WizardCoordinatorPresenter).
 */
class SubscriptionPresenter : AbstractPermissionPresenter() {

    override fun getTitle(): String = getString(R.string.tSubscription)

    override fun getDescription(): String = getString(R.string.tSubscriptionDescription)

    override fun getLabelLeft(): String = getString(R.string.tQuit)

    override fun getLabelRight(): String = getString(R.string.tSubscribe)

    override fun getLogo(): Int = R.drawable.ic_security

    /** Starts the store's subscription purchase; false when the store cannot sell it. */
    fun subscribe(activity: Activity): Boolean = BriaGraph.billingCtrl.launchSubscription(activity)
}
