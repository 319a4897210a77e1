package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** What a chat bundle opens: a chat room, a one-on-one conversation, or nothing. */
data class ChatParserResult(
    val chatRoom: ChatRoom? = null,
    val chat: ImConversationData? = null,
) {
    /** The one-on-one conversation, as [chat]. */
    val imConversationData: ImConversationData? get() = chat

    /** Whether the bundle named a room or conversation that was found. */
    val parsed: Boolean get() = chatRoom != null || chat != null
}
