/*
 * Supplies a BroadworksModule only when the settings allow it. The module is wired to accounts,
 * the controller observable, network state and toasts. BroadworksModuleDestroyer is registered for
 * its cleanup.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

internal object BroadworksModuleProvider : () -> BroadworksModule? {
  // Only built when the BroadWorks feature is enabled, otherwise null.
  override fun invoke(): BroadworksModule? {
    // The flag is read before any construction, so a disabled feature creates and registers
    // nothing, and callers must handle null.
    if (!BriaGraph.settings.getBool(ESetting.FeatureBroadWorks)) {
      return null
    }
    val settings: Settings = BriaGraph.settings
    return BriaGraph.registerForShutdown(
        BroadworksModule(
            settings,
            BriaGraph.application,
            BriaGraph.accounts,
            ControllerObservable.getObservable(),
            BriaGraph.networkStateReceiver,
            BriaGraph.toaster
        ),
        BroadworksModuleDestroyer
    )
  }
}
