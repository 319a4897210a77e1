/*
 * Destroyer for BroadworksModule; it calls destroyData rather than a shutdown method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.broadworks.BroadworksModule

internal object BroadworksModuleDestroyer : (BroadworksModule) -> Unit {
  override fun invoke(it: BroadworksModule) {
    it.destroyData()
  }
}
