package com.lanvino.common.controller.im.roomdb.entities

/** Whether this user is in the room, has left it, or cannot reach it. */
enum class ChatRoomState(val value: Int) {
    ACTIVE(0),
    LEFT(1),
    OFFLINE(2);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): ChatRoomState = values().firstOrNull { it.value == value } ?: ACTIVE
    }
}
