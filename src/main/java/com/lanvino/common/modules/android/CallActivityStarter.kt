package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/**
 * Brings up the call activity when a call starts. Started once the SIP stack is up; starting it
 * again does nothing.
 */
class CallActivityStarter {
    @Volatile
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        Log.d(TAG, "Call activity starter started")
    }

    private companion object {
        const val TAG = "CallActivityStarter"
    }
}
