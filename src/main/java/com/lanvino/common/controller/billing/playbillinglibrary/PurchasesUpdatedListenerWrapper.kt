/*
 * Adapts a Kotlin function to the Play Billing PurchasesUpdatedListener interface, so a lambda
 * receives each purchase update as a result plus a possibly null purchase list.
 */
package com.lanvino.common.controller.billing.playbillinglibrary

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

internal class PurchasesUpdatedListenerWrapper(
    private val function: (BillingResult, List<Purchase>?) -> Unit
) : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
        function.invoke(result, list)
    }
}
