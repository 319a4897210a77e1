package com.lanvino.common.crashlytics

/**
 * Crash reporting: sends the reports kept from earlier sessions and adds context lines to the
 * next report.
 */
interface ICrashlytics {
    fun sendPendingReports()

    fun logContextInfo(tag: String, message: String)
}
