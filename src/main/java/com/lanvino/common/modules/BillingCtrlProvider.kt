/*
 * Builds a BillingCtrl from the graph's application context and registers it with
 * BillingCtrlDestroyer before returning it.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.controller.billing.BillingCtrl

internal object BillingCtrlProvider : () -> BillingCtrl {
  override fun invoke(): BillingCtrl {
    val application: Context = BriaGraph.application
    val billingCtrl = BillingCtrl(application)
    return BriaGraph.registerForShutdown(billingCtrl, BillingCtrlDestroyer)
  }
}
