/*
 * Checks a chat room before it is saved and returns a ValidationResult with one error per failed
 * field, each tied to its property.
 */
package com.lanvino.common.controller.im.chatroom

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.validation.ValidationResult

/** Checks a room's fields before it is saved: it needs a name. */
object ChatRoomFieldValidator {

    @JvmStatic
    fun validate(chatRoom: ChatRoom, context: Context): ValidationResult<ChatRoom> {
        val errors = ArrayList<ValidationResult.Error<ChatRoom>>()
        // A name of only white space, such as "  ", counts as blank and fails.
        if (chatRoom.name.isBlank()) {
            errors.add(ValidationResult.Error(ChatRoom::name, context.getString(R.string.tChatRoomNameRequired)))
        }
        return ValidationResult(errors)
    }
}
