package com.lanvino.common.crashlytics

import com.lanvino.common.util.Log

/**
 * Crash reporting kept on the device: a crash is kept on the device as the log's fatal message, with the context lines logged before
 * it; the next start offers to send the log with it (the send log dialog), and sending it is
 * what reports the crash.
 */
class LocalCrashlytics : ICrashlytics {

    private val contextLines = ArrayDeque<String>()

    override fun sendPendingReports() {
        Log.d(TAG, "sendPendingReports: kept crashes go with the next log sent")
    }

    override fun logContextInfo(tag: String, message: String) {
        Log.i(tag, message)
        synchronized(contextLines) {
            contextLines.addLast("$tag: $message")
            if (contextLines.size > MAX_CONTEXT_LINES) contextLines.removeFirst()
        }
    }

    override fun recordCrash(thread: Thread, throwable: Throwable) {
        val context = synchronized(contextLines) { contextLines.joinToString("\n") }
        Log.fail(TAG, "Uncaught exception in thread ${thread.name}" + if (context.isEmpty()) "" else "\n$context", throwable)
    }

    private companion object {
        const val TAG = "LocalCrashlytics"
        const val MAX_CONTEXT_LINES = 50
    }
}
