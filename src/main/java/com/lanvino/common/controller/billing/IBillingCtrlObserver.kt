package com.lanvino.common.controller.billing

/**
 * Observer of the billing controller.
 */
interface IBillingCtrlObserver {
    /** A billing notification waits to be shown (see BillingCtrl.getPendingNotification). */
    fun onBillingNotificationPending()

    /** The billing service has answered the first query of purchases. */
    fun onInitialisationFinished()

    /** An item has been bought, or is no longer bought. */
    fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean)

    /** The subscription has been bought, or is no longer bought. */
    fun onSubscriptionStateChanged()
}
