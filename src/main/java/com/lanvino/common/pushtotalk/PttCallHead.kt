package com.lanvino.common.pushtotalk

import com.lanvino.common.util.Log

/**
 * The push-to-talk call head: told whether the push-to-talk screen is visible, since the head
 * stands for the session only while that screen is not shown.
 */
class PttCallHead {
    @Volatile
    var pttActivityVisible = false
        private set

    fun notifyPttActivityVisible(visible: Boolean) {
        Log.d(TAG, "PTT activity visible: $visible")
        pttActivityVisible = visible
    }

    private companion object {
        const val TAG = "PttCallHead"
    }
}
