package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/**
 * The call heads: the floating bubbles that stand for calls in progress while the call screen is
 * not shown. Started once the SIP stack is up.
 */
class CallHeads {
    @Volatile
    var started = false
        private set

    fun start() {
        started = true
        Log.d(TAG, "Call heads started")
    }

    private companion object {
        const val TAG = "CallHeads"
    }
}
