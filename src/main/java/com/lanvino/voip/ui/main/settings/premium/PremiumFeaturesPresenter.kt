package com.lanvino.voip.ui.main.settings.premium

import android.app.Activity
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.billing.BillingObserverAdapter
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

/**
 * Presenter of the premium features (in-app purchases) list: each item with whether the store
 * reports it as bought; a tap starts the store's purchase flow, or says that billing is not supported
 * when the store cannot sell it.
 */
class PremiumFeaturesPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,
        SHOW_NOTIFICATION
    }

    class Item(val premiumFeaturesItem: EBillingItem, val purchased: Boolean)

    private val billingCtrl: BillingCtrl get() = BriaGraph.billingCtrl

    val isSubscriptionLicensing: Boolean
        get() = billingCtrl.isSubscriptionLicensingEnabled

    var items: List<Item> = emptyList()
        private set

    private val billingObserver = object : BillingObserverAdapter() {
        override fun onInitialisationFinished() {
            post { refresh() }
        }

        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            post { refresh() }
        }
    }

    fun start() {
        billingCtrl.observable.attachWeakObserver(billingObserver)
        refresh()
    }

    fun stop() {
        billingCtrl.observable.detachObserver(billingObserver)
    }

    fun purchase(item: EBillingItem, activity: Activity) {
        if (!billingCtrl.launchPurchase(activity, item, ::showNotSupported)) showNotSupported()
    }

    private fun showNotSupported() =
        firePresenterEvent(Events.SHOW_NOTIFICATION, getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage))

    /** Item details are shown in developer mode only. */
    fun showItemInfo(): Boolean = ClientConfig.get().isDebugMode

    fun getItemInfo(item: EBillingItem): String =
        "${item.name}\nproduct id: ${item.sku}\npurchased: ${billingCtrl.isPurchased(item)}"

    private fun refresh() {
        items = EBillingItem.values().map { Item(it, billingCtrl.isPurchased(it)) }
        firePresenterEvent(Events.ITEM_LIST_CHANGED)
    }
}
