package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.buddy.BuddyAvailability

/**
 * A contact tab that lists buddies filtered by availability (all or online only); the contact
 * root screen's filter reads and sets it.
 */
interface ICareAboutOnlineFilter {
    fun getBuddyAvailability(): BuddyAvailability
    fun setBuddyAvailability(buddyAvailability: BuddyAvailability)
}
