package com.lanvino.common.controller.billing

/**
 * An IBillingCtrlObserver that ignores every event; override the ones of interest.
 */
open class BillingObserverAdapter : IBillingCtrlObserver {
    override fun onBillingNotificationPending() {}

    override fun onInitialisationFinished() {}

    override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {}

    override fun onSubscriptionStateChanged() {}
}
