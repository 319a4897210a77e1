package com.lanvino.common.controller.im.roomdb.entities

/**
 * The kind of a conversation or chat room, stored as its [typeId] in the type columns.
 */
enum class ChatType(val typeId: Int) {
    INVALID(-1),
    SIP(6),
    XMPP(14),
    SMS(16),
    SMS_API(18),
    CHAT_ROOM(20),
    PCR(22),
    PCR_GROUPCHAT(24);

    val isSMS: Boolean get() = this == SMS || this == SMS_API

    /** The instant-message conversations, SIP and XMPP (see ImConversationData.isIMInts). */
    val isIm: Boolean get() = this == SIP || this == XMPP

    companion object {
        /** INVALID for an id that no type has. */
        @JvmStatic
        fun typeFromInt(typeId: Int): ChatType = values().firstOrNull { it.typeId == typeId } ?: INVALID
    }
}
