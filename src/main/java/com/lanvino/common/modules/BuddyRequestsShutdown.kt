/*
 * Shutdown function for BuddyRequests that calls its shutdown method on the given instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.BuddyRequests

internal object BuddyRequestsShutdown : (BuddyRequests) -> Unit {
  override fun invoke(it: BuddyRequests) {
    it.shutdown()
  }
}
