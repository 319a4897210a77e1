package com.lanvino.common.crashlytics

/**
 * Crash reporting: keeps the crash of a session for the next start, sends the reports kept from
 * earlier sessions and adds context lines to the next report.
 */
interface ICrashlytics {
    fun sendPendingReports()

    fun logContextInfo(tag: String, message: String)

    /** The application is about to die of the uncaught throwable. */
    fun recordCrash(thread: Thread, throwable: Throwable)
}
