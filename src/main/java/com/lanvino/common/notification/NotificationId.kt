package com.lanvino.common.notification

/** Fixed ids of the notifications that exist at most once. */
object NotificationId {
    /** The pending buddy (subscription) requests notification. */
    const val buddyRequest = 2001
}
