package com.lanvino.common.controller.im.storiodb.entities

/** Groups of message statuses (see [InstantMessageData]). */
object ImStatusData {
    /** Outgoing text messages that failed: not sent, or not delivered. */
    @JvmField
    val OUTGOING_ERROR_STATE_LIST: List<Int> = listOf(
        InstantMessageData.STATUS_OUT_SEND_FAILED,
        InstantMessageData.STATUS_OUT_NOT_DELIVERED
    )
}
