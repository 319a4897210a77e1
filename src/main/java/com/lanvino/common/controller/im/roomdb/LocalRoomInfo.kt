package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid

/** A room as the chat server lists it, before this user joins it. */
data class LocalRoomInfo(
    val name: String,
    val description: String,
    val jid: Jid,
    val topic: String?,
    val publicRoom: Boolean,
    val creationTime: Long,
)
