/*
 * Combines the SIP and XMPP buddy sources with accounts into one Buddies object, which is
 * registered with BuddiesShutdown before being returned.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddies

internal object BuddiesProvider : () -> Buddies {
  override fun invoke(): Buddies {
    val buddies = Buddies(
        BriaGraph.accounts,
        BriaGraph.sipBuddies,
        BriaGraph.xmppBuddies
    )
    return BriaGraph.registerForShutdown(buddies, BuddiesShutdown)
  }
}
