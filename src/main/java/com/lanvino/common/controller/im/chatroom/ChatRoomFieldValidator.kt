package com.lanvino.common.controller.im.chatroom

import android.content.Context
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

/** Checks a room's fields before it is saved: it needs a name. */
object ChatRoomFieldValidator {

    class Result(val isValid: Boolean)

    @JvmStatic
    fun validate(chatRoom: ChatRoom, context: Context): Result = Result(chatRoom.name.isNotBlank())
}
