package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.util.Log

/**
 * An "imError" push: the server could not deliver a SIP message that was sent; the push data say
 * which message (its id) and why. The message is marked as not delivered.
 */
class UseCaseHandleErrorDeliveredByFcmForSipMessageSend(private val imData: ImData) {

    fun handle(data: Map<String, String>) {
        Log.w(TAG, "SIP message not delivered: $data")
        val id = data["messageId"].takeUnless { it.isNullOrEmpty() } ?: data["id"] ?: return
        val message = imData.getMessageByExternalId(id) ?: run {
            Log.w(TAG, "No message $id")
            return
        }
        message.status = InstantMessageData.STATUS_OUT_NOT_DELIVERED
        imData.updateMessageNotSyncedSynchronously(message)
    }

    private companion object {
        const val TAG = "UseCaseHandleErrorDeliveredByFcmForSipMessageSend"
    }
}
