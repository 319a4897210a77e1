package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.Entity

/** Which room a chat room message belongs to. */
@Entity(tableName = "RoomMessageCrossRef", primaryKeys = ["roomId", "msgId"])
data class RoomMessageCrossRef(val roomId: Long, val msgId: Long)
