/*
 * Destroyer function that releases a BillingCtrl by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.billing.BillingCtrl

internal object BillingCtrlDestroyer : (BillingCtrl) -> Unit {
  override fun invoke(it: BillingCtrl) {
    it.destroy()
  }
}
