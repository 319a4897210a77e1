/*
 * Adapts a Kotlin function to the Play Billing SkuDetailsResponseListener interface, so a lambda
 * receives each SKU details response as a result plus a possibly null details list.
 */
package com.lanvino.common.controller.billing.playbillinglibrary

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

internal class SkuDetailsResponseListenerWrapper(
    private val function: (BillingResult, List<SkuDetails>?) -> Unit
) : SkuDetailsResponseListener {

    override fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) {
        function.invoke(result, list)
    }
}
