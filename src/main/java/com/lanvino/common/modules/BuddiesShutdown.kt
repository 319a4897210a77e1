/*
 * Shutdown function that forwards to Buddies.shutdown for the given instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddies

internal object BuddiesShutdown : (Buddies) -> Unit {
  override fun invoke(it: Buddies) {
    it.shutdown()
  }
}
