package com.lanvino.common.controller.im.chatroom

import android.graphics.Color
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

private val AVATAR_COLORS = intArrayOf(
    Color.rgb(0xE5, 0x73, 0x73), Color.rgb(0xF0, 0x62, 0x92), Color.rgb(0xBA, 0x68, 0xC8),
    Color.rgb(0x95, 0x75, 0xCD), Color.rgb(0x79, 0x86, 0xCB), Color.rgb(0x64, 0xB5, 0xF6),
    Color.rgb(0x4D, 0xB6, 0xAC), Color.rgb(0x81, 0xC7, 0x84), Color.rgb(0xFF, 0xB7, 0x4D),
    Color.rgb(0xA1, 0x88, 0x7F),
)

/** The background colour of the room's initials; the same name always gives the same colour. */
fun ChatRoom.getAvatarColor(): Int = AVATAR_COLORS[Math.floorMod(name.hashCode(), AVATAR_COLORS.size)]
