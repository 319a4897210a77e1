package com.lanvino.common.controller.im.filetransfer

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

import java.util.Date
import java.util.UUID

private const val TAG = "FileUpload"

fun createOneOnOneMessage(conversation: ImConversationData, filePath: FileInfo.FilePath): ConversationMessage.OneOnOne {
    val builder = InstantMessageData.InstantMessageDataBuilder()
    // The same value is used for time and modTime, so a new upload starts unmodified.
    val timestamp = Date().time
    val message = builder.setConversationId(conversation.id)
        .setFilePath(filePath.filePath)
        .setTime(timestamp)
        .setModTime(timestamp)
        .setStatus(20)
        .setFileSize(filePath.size)
        .setExternalId("FU" + UUID.randomUUID().toString())
        .setRemoteAddress(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey))
        .setMessage("")
        .createInstantMessageData()
    // Set after building, since the builder has no setter for this flag.
    message.isFileUpload = true

    return ConversationMessage.OneOnOne(message)
}

fun createChatRoomMessage(chatRoom: ChatRoom, filePath: FileInfo.FilePath): ConversationMessage.ChatRoom {
    val timestamp = Date().time
    // Chat room uploads are marked as ours and already read, with this user's full JID as sender.
    val message = Message(conversationId = chatRoom.id,
        type = ChatType.typeFromInt(chatRoom.type.toInt()),
        status = 20,
        time = timestamp,
        modTime = timestamp,
        content = "",
        externalId = "FU" + UUID.randomUUID().toString(),
        mine = true,
        filePath = filePath.filePath,
        readState = MessageReadState.READ,
        sender = chatRoom.chatKey.fullJid)

    return ConversationMessage.ChatRoom(message)
}

/**
 * The when must stay exhaustive, so a new Conversation subtype needs its own branch here.
 */
internal fun Conversation.createConversationMessageForUpload(filePath: FileInfo.FilePath) : ConversationMessage =
    when (this) {
        is Conversation.OneOnOne -> createOneOnOneMessage(this.entity, filePath)
        is Conversation.ChatRoom -> createChatRoomMessage(this.entity, filePath)
    }
