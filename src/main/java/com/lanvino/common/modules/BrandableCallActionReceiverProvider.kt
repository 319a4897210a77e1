/*
 * Creates a BrandableCallActionReceiver for the graph's Application and registers it with
 * BrandableCallActionReceiverShutdown, returning the registered instance.
 */
package com.lanvino.common.modules

import android.app.Application

import com.lanvino.common.modules.android.BrandableCallActionReceiver

internal object BrandableCallActionReceiverProvider : () -> BrandableCallActionReceiver {
  override fun invoke(): BrandableCallActionReceiver {
    val application: Application = BriaGraph.application

    val brandableCallActionReceiver =
        BrandableCallActionReceiver(application)

    // Callers get the value returned by registerForShutdown, not the local variable directly.
    return BriaGraph.registerForShutdown(brandableCallActionReceiver, BrandableCallActionReceiverShutdown)
  }
}
