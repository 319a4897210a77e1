package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppMultiUserChat
import com.lanvino.common.controller.im.v2.Jid

/** Why the chat server refused a room operation, from the SDK's error type. */
enum class ChatRoomErrorType {
    NoError,
    PasswordRequired,
    UserBanned,
    RoomNotFound,
    CreationRestricted,
    ReservedNicknameRequired,
    NotAMember,
    NicknameConflict,
    MaximumUsersReached,
    OtherError;

    companion object {
        /** The SDK numbers the types in this order; an unknown number is OtherError. */
        @JvmStatic
        fun fromSdkValue(value: Int): ChatRoomErrorType = values().getOrNull(value) ?: OtherError
    }
}

/** A room error; [chatKey] is null when the chat was not known. */
data class ChatRoomErrorEvent(
    val chat: XmppMultiUserChat,
    val chatKey: Jid?,
    val type: ChatRoomErrorType,
    val error: String,
)
