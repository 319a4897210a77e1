package com.lanvino.common.controller.im

import com.lanvino.common.uireusable.datatypes.MessageListItemData

/** The stored message a message list row shows: one-on-one or chat room; null for dividers and bars. */
fun ConversationMessage(item: MessageListItemData): ConversationMessage? =
    item.instantMessageData?.let { ConversationMessage.OneOnOne(it) }
        ?: item.message?.let { ConversationMessage.ChatRoom(it) }
