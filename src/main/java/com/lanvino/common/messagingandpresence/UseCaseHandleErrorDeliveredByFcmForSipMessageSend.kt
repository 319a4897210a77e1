package com.lanvino.common.messagingandpresence

import com.lanvino.common.util.Log

/**
 * An "imError" push: the server could not deliver a SIP message that was sent; the push data say
 * which message and why.
 */
class UseCaseHandleErrorDeliveredByFcmForSipMessageSend {

    fun handle(data: Map<String, String>) {
        Log.w(TAG, "SIP message not delivered: $data")
    }

    private companion object {
        const val TAG = "UseCaseHandleErrorDeliveredByFcmForSipMessageSend"
    }
}
