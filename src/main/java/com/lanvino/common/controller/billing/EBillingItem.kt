package com.lanvino.common.controller.billing

/**
 * The items sold in the app. The product ids of the store are not part of this build: they stay
 * empty, so no store purchase matches them.
 */
enum class EBillingItem(val sku: String) {
    BroadWorksFeature(""),
    IMPSFeature("")
}
