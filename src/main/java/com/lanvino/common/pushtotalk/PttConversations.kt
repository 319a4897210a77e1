package com.lanvino.common.pushtotalk

import com.lanvino.common.util.Log

/**
 * The push-to-talk conversations (channel and one-to-one sessions).
 */
class PttConversations {

    /** The user dismissed the push-to-talk notification. */
    fun notificationDismissed() {
        Log.d(TAG, "PTT notification dismissed")
    }

    private companion object {
        const val TAG = "PttConversations"
    }
}
