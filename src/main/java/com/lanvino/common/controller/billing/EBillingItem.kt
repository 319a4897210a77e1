package com.lanvino.common.controller.billing

/**
 * The items sold in the app, each with its product id in the store.
 */
enum class EBillingItem(val sku: String) {
    BroadWorksFeature("broadworks_feature"),
    IMPSFeature("imps_feature")
}
