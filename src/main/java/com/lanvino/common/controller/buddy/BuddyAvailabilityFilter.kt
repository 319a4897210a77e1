package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy

/** Whether a buddy passes the availability filter. */
fun accept(buddyAvailability: BuddyAvailability, buddy: Buddy): Boolean = when (buddyAvailability) {
    BuddyAvailability.All -> true
    BuddyAvailability.Online -> buddy.isOnline
}
