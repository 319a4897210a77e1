package com.lanvino.common.controller.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.controller.billing.playbillinglibrary.PurchasesUpdatedListenerWrapper
import com.lanvino.common.util.Log

/**
 * In-app billing through Google Play billing. On creation it connects to the Play billing service
 * and asks which subscriptions were bought; only a purchase that the billing library reports as
 * purchased counts. Without the Play Store (or before the answer) nothing is subscribed.
 */
class BillingCtrl(context: Context) {

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(PurchasesUpdatedListenerWrapper { result, purchases -> onPurchases(result, purchases) })
        .enablePendingPurchases()
        .build()

    /** Whether the billing library has reported a purchased subscription. */
    @Volatile
    private var subscribed = false

    /**
     * Whether the licence comes from a subscription bought in the app: billing can be used on this
     * device and the subscription licensing feature is on.
     */
    val isSubscriptionLicensingEnabled: Boolean
        get() = BillingUtils.isBillingAvailable() && BriaGraph.settings.getBool(ESetting.FeatureSubscriptionLicensing)

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.d(TAG, "Billing setup finished: ${result.responseCode} ${result.debugMessage}")
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { queryResult, purchases ->
                        onPurchases(queryResult, purchases)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected")
            }
        })
    }

    private fun onPurchases(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchases not available: ${result.responseCode} ${result.debugMessage}")
            return
        }
        val nowSubscribed = purchases.orEmpty().any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (nowSubscribed) {
            BriaGraph.settings.set(ESetting.BillingWasSubscribed, true)
        }
        if (nowSubscribed != subscribed) {
            subscribed = nowSubscribed
            BriaGraph.coordinatedEventAggregatorPublishSide
                .sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null)
        }
    }

    fun destroy() {
        billingClient.endConnection()
    }

    private companion object {
        const val TAG = "BillingCtrl"
    }
}
