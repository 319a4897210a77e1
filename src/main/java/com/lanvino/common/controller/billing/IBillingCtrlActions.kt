package com.lanvino.common.controller.billing

/**
 * Questions that can be asked of the billing controller.
 */
interface IBillingCtrlActions {
    /** Whether the store reports the item as bought. */
    fun isPurchased(item: EBillingItem): Boolean
}
