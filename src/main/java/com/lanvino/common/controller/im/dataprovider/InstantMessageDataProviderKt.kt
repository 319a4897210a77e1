package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/** The id of the shown conversation: the chat room's when there is one; null for none. */
internal fun getConversationId(imConversationData: ImConversationData?, chatRoom: ChatRoom?): ConversationId? = when {
    chatRoom != null -> ConversationId.ChatRoomId(chatRoom.id)
    imConversationData != null -> ConversationId.OneOnOneId(imConversationData.id)
    else -> null
}

/** How many stored messages the list holds, so the next batch starts after them; dividers do not count. */
internal fun InstantMessageDataProvider.calculateOffset(): Int =
    list.count { it !is MessageListItemData.DateDivider && it !is MessageListItemData.NoMoreMessagesDivider && it.id >= 0 }
