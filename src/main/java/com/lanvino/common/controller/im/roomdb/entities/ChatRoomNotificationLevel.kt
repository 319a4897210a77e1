package com.lanvino.common.controller.im.roomdb.entities

/** Which messages of a room raise a notification: all, only those mentioning this user, none. */
enum class ChatRoomNotificationLevel(val value: Int) {
    ALL(0),
    MENTIONS(1),
    MUTE(2);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): ChatRoomNotificationLevel = values().firstOrNull { it.value == value } ?: ALL
    }
}
