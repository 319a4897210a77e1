package com.lanvino.common.controller.buddy

/** The online filter of the buddy lists. */
enum class BuddyAvailability {
    All,
    Online
}
