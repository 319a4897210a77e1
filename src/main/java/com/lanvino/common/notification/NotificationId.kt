package com.lanvino.common.notification

/** Fixed ids of the notifications that exist at most once. */
object NotificationId {
    /** The pending buddy (subscription) requests notification. */
    const val buddyRequest = 2001

    /** The missed calls notification (its call back uses the next id). */
    const val missedCall = 2002

    /** The new voicemail notification. */
    const val voicemail = 2004
}
