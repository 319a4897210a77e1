package com.lanvino.common.controller.calllog.remote

/**
 * The server's answer for one call log item: its server id, the client id (local row id) it was
 * sent under, its state as an SDK call type, and whether it is deleted or was stored already by
 * another client (preexisting).
 */
data class CallLogItemUpdate(
    val requestId: Long,
    val serverId: Long,
    val clientId: Long,
    val state: Int,
    val duration: Int,
    val deleted: Boolean,
    val preexisting: Boolean
)
