/*
 * Drives the wizard activity. It maps the wizard manager's screen list to the screen enums the UI
 * shows, turns subscription changes into restart requests, and offers hooks to finish the
 * what's-new step or shut the app down. The screen list is captured once in onCreate, so a
 * restored activity can rebuild the same sequence even if the manager's list has changed since.
 * Coordinated events reach the presenter only between onSubscribe and onUnsubscribe.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.os.Bundle
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

class WizardCoordinatorPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        CLOSE_ACTIVITY,
        RESTART_ACTIVITY
    }

    /**
     * Stays empty until onCreate runs, so getWizardList(true) before then returns no screens.
     */
    private var mInitListVisibilities: List<WizardManager.Screen> = emptyList()

    private val settings: ISettings<ESetting> get() = BriaGraph.settings

    private val billingCtrl: BillingCtrl get() = BriaGraph.billingCtrl

    private val licenseController: LicenseController get() = BriaGraph.licenseController

    private val wizardManager: WizardManager get() = BriaGraph.wizardManager

    override fun onCreate() {
        super.onCreate()
        mInitListVisibilities = wizardManager.getScreens()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Paired with the removal in onUnsubscribe; events arriving outside that window are not
        // seen here.
        BriaGraph.coordinatedEventAggregatorListenerSide.setCoordinatedEventListener(mCoordinatedEventListener)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        BriaGraph.coordinatedEventAggregatorListenerSide.removeCoordinatedEventListener(mCoordinatedEventListener)
    }

    private val mCoordinatedEventListener = object : CoordinatedEventListener {
        override fun onCoordinatedEvent(type: CoordinatedEventType?, data: Bundle?) {
            Log.d("WizardCoordinatorPresenter", "Received event $type. Data: $data")
            // A null type or any other event type is logged and then ignored by the empty branch.
            when (type) {
                CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED -> {
                    // A restart is requested only when subscription licensing is on and no license
                    // is held; if licensing is off or a license exists, the change is ignored.
                    if (billingCtrl.isSubscriptionLicensingEnabled && !licenseController.isLicensed) {
                        firePresenterEvent(Events.RESTART_ACTIVITY)
                    }
                }

                else -> {}
            }
        }
    }

    fun getWizardList(restore: Boolean): List<IScreenEnum> {
        // When restore is true, the list captured in onCreate is replayed; otherwise the manager
        // is asked again for its current list.
        return (if (restore) mInitListVisibilities else wizardManager.getScreens()).map { it.find() }
    }

    private fun WizardManager.Screen.find(): EWizardScreenList {
        // The when has no else branch, so it covers every Screen value; adding a Screen constant
        // stops compilation until it gets a mapping here.
        return when (this) {
            WizardManager.Screen.WIZARD_EULA -> EWizardScreenList.EULA
            WizardManager.Screen.SUBSCRIPTION_PHONE_STATE -> EWizardScreenList.SUBSCRIPTION_PHONE_STATE
            WizardManager.Screen.WIZARD_PHONE_STATE -> EWizardScreenList.PHONE_STATE
            WizardManager.Screen.WIZARD_LOCATION_SERVICES -> EWizardScreenList.LOCATION_SERVICES
            WizardManager.Screen.WIZARD_DOZE -> EWizardScreenList.DOZE_MODE
            WizardManager.Screen.WIZARD_CALL_HEAD -> EWizardScreenList.CALL_HEAD
            WizardManager.Screen.WIZARD_MICROPHONE_PERMISSION -> EWizardScreenList.MICROPHONE_PERMISSION
            WizardManager.Screen.WHATS_NEW -> EWizardScreenList.WHATS_NEW
            WizardManager.Screen.WIZARD_SUBSCRIPTION_INTRO -> EWizardScreenList.SUBSCRIPTION_INTRO
            WizardManager.Screen.WIZARD_SUBSCRIPTION -> EWizardScreenList.SUBSCRIPTION
            WizardManager.Screen.WIZARD_DATA_COLLECTION -> EWizardScreenList.DATA_COLLECTION
        }
    }

    fun killApplication() {
        // Posted rather than run inline, so die runs after the current call returns; the cast
        // requires the application context to be a BriaApplication.
        post { (context.applicationContext as BriaApplication).die() }
    }

    fun storeWhatsNewComplete() {
        wizardManager.setWhatsNewComplete()
    }

    val isBackDoorActivated: Boolean
        get() = settings.getBool(ESetting.WizardBackdoor)
}
