package com.lanvino.common.controller.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.controller.billing.playbillinglibrary.PurchasesUpdatedListenerWrapper
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * In-app billing through Google Play billing. On creation it connects to the Play billing service
 * and asks which subscriptions were bought; only a purchase that the billing library reports as
 * purchased counts. Without the Play Store (or before the answer) nothing is subscribed.
 */
class BillingCtrl(context: Context) : IBillingCtrlActions {

    private val mObservable = SyncObservableDelegate<IBillingCtrlObserver>()

    /** Observers of purchases and of pending billing notifications. */
    val observable: IObservable<IBillingCtrlObserver> get() = mObservable

    /** The store product ids that the billing library reports as purchased. */
    @Volatile
    private var purchasedSkus: Set<String> = emptySet()

    /** Notifications waiting to be shown, oldest first. */
    private val pendingNotifications = ArrayList<BillingNotification>()

    /** Notification kinds that the user asked not to be shown again. */
    private val suppressedTypes = HashSet<BillingNotification.ENotificationType>()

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
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK ->
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { queryResult, purchases ->
                            if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                addNotification(BillingNotification.ENotificationType.GoogleCouldNotRestoreTransactions,
                                    queryResult.debugMessage)
                            }
                            onPurchases(queryResult, purchases)
                            mObservable.notifyObservers { it.onInitialisationFinished() }
                        }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                        addNotification(BillingNotification.ENotificationType.GoogleBillingNotSupported, result.debugMessage)
                    else -> {}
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
        val bought = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val nowSubscribed = bought.isNotEmpty()
        val oldSkus = purchasedSkus
        val newSkus = bought.flatMap { it.skus }.toSet()
        purchasedSkus = newSkus
        EBillingItem.values()
            .filter { it.sku.isNotEmpty() && (it.sku in oldSkus) != (it.sku in newSkus) }
            .forEach { item -> mObservable.notifyObservers { it.onItemPurchasedStateChange(item, item.sku in newSkus) } }
        if (nowSubscribed) {
            BriaGraph.settings.set(ESetting.BillingWasSubscribed, true)
        }
        if (nowSubscribed != subscribed) {
            subscribed = nowSubscribed
            BriaGraph.coordinatedEventAggregatorPublishSide
                .sendCoordinatedEvent(CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED, null)
            mObservable.notifyObservers { it.onSubscriptionStateChanged() }
        }
    }

    /** Whether the store reports the item as purchased; an item without a product id never is. */
    override fun isPurchased(item: EBillingItem): Boolean = item.sku.isNotEmpty() && item.sku in purchasedSkus

    /**
     * Starts the store's purchase flow for the item; false when the item has no product id. The
     * result arrives through the purchases listener; [onFailed] runs when the store gives no
     * product details (billing unavailable or disconnected).
     */
    fun launchPurchase(activity: Activity, item: EBillingItem, onFailed: () -> Unit): Boolean =
        launchPurchase(activity, item.sku, item.name, BillingClient.SkuType.INAPP, onFailed)

    /**
     * Starts the store's purchase flow of the subscription; false when the
     * subscription has no product id. The result arrives through the purchases listener.
     */
    fun launchSubscription(activity: Activity): Boolean =
        launchPurchase(activity, SUBSCRIPTION_SKU, "subscription", BillingClient.SkuType.SUBS) {}

    private fun launchPurchase(activity: Activity, sku: String, name: String, type: String, onFailed: () -> Unit): Boolean {
        if (sku.isEmpty()) return false
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(type).build()
        billingClient.querySkuDetailsAsync(params) { result, skuDetails ->
            val details = skuDetails?.firstOrNull()
            if (result.responseCode == BillingClient.BillingResponseCode.OK && details != null) {
                activity.runOnUiThread {
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
                }
            } else {
                Log.d(TAG, "No product details for $name: ${result.responseCode} ${result.debugMessage}")
                onFailed()
            }
        }
        return true
    }

    /** The oldest notification waiting to be shown, taken off the queue; null when none waits. */
    val pendingNotification: BillingNotification?
        get() = synchronized(pendingNotifications) {
            if (pendingNotifications.isEmpty()) null else pendingNotifications.removeAt(0)
        }

    /** Stops (or resumes) showing notifications of the given kind. */
    fun suppressNotifications(type: BillingNotification.ENotificationType, suppress: Boolean) {
        synchronized(pendingNotifications) {
            if (suppress) {
                suppressedTypes.add(type)
                pendingNotifications.removeAll { it.notificationType == type }
            } else {
                suppressedTypes.remove(type)
            }
        }
    }

    private fun addNotification(type: BillingNotification.ENotificationType, message: String?) {
        synchronized(pendingNotifications) {
            if (type in suppressedTypes) return
            pendingNotifications.add(BillingNotification(type, message))
        }
        mObservable.notifyObservers { it.onBillingNotificationPending() }
    }

    fun destroy() {
        billingClient.endConnection()
    }

    private companion object {
        const val TAG = "BillingCtrl"

        /** The store's product id of the subscription: none is given (see EBillingItem). */
        const val SUBSCRIPTION_SKU = ""
    }
}
