/*
 * Shutdown function for BrandableCallActionReceiver that just calls the receiver's shutdown
 * method.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.BrandableCallActionReceiver

internal object BrandableCallActionReceiverShutdown : (BrandableCallActionReceiver) -> Unit {
  override fun invoke(it: BrandableCallActionReceiver) {
    it.shutdown()
  }
}
