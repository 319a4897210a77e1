package com.lanvino.common.controller.presence

/** Told when the number of buddy requests changes. */
interface IBuddyRequestNumberObserver {
    fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int)
}
