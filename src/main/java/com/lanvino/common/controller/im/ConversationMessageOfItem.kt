package com.lanvino.common.controller.im

import com.lanvino.common.uireusable.datatypes.MessageListItemData

/** The stored message a message list row shows: one-on-one or chat room. */
fun ConversationMessage(item: MessageListItemData): ConversationMessage =
    item.instantMessageData?.let { ConversationMessage.OneOnOne(it) }
        ?: ConversationMessage.ChatRoom(item.message!!)
