package com.lanvino.common.crashlytics

import com.lanvino.common.util.Log

/**
 * Crash reporting without a crash reporting service (Firebase Crashlytics is not in this build):
 * context lines go to the log, and no reports are kept to send.
 */
class LocalCrashlytics : ICrashlytics {
    override fun sendPendingReports() {
        Log.d(TAG, "sendPendingReports: no crash reporting service, nothing kept to send")
    }

    override fun logContextInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    private companion object {
        const val TAG = "LocalCrashlytics"
    }
}
