package com.lanvino.common.controller.calllog.remote

/**
 * Items marked read and/or deleted at once, by server id; requestId 0 when another client did it.
 */
data class CallLogItemsUpdate(
    val requestId: Long,
    val serverIds: List<Long>,
    val read: Boolean,
    val delete: Boolean
)
