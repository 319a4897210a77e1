package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message of a chat room (Message_Table); RoomMessageCrossRef ties it to its room.
 * [chatId] is the room's id (column chatKey).
 */
@Entity(tableName = "Message_Table")
class Message(
    conversationId: Long = 0,
    type: ChatType = ChatType.CHAT_ROOM,
    /** [MESSAGE_UNREAD], [MESSAGE_READ], or the outgoing, local and transfer states. */
    var status: Int = MESSAGE_READ,
    time: Long = 0,
    modTime: Long = time,
    content: String = "",
    var externalId: String = "",
    mine: Boolean = false,
    var filePath: String? = null,
    var readState: MessageReadState = MessageReadState.NOT_SWIPED,
    sender: String = "",
    var isFileUpload: Boolean = false,
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var chatId: Long = conversationId
    var type: Int = type.typeId
    var creationTime: Long = time
    var modificationTime: Long = modTime
    var text: String = content
    var remoteAddress: String = sender
    var direction: Int = if (mine) MESSAGES_OUTGOING else MESSAGES_INCOMING
    var isDeleted: Boolean = false
    var isMarkAsRead: Int = if (mine) MESSAGE_MARK_AS_READ else 0
    var errorStatus: Int = 0
    var conversationsReadState: MessageReadState = readState

    val isRead: Boolean get() = status != MESSAGE_UNREAD

    /** When the message was written, as [creationTime]. */
    val timestamp: Long get() = creationTime

    val isOutgoing: Boolean get() = direction == MESSAGES_OUTGOING

    val isIncoming: Boolean get() = direction == MESSAGES_INCOMING

    companion object {
        const val MESSAGE_UNREAD = 10
        const val MESSAGE_READ = 11
        const val MESSAGE_MARK_AS_READ = 1
        const val MESSAGES_INCOMING = 1
        const val MESSAGES_OUTGOING = 2
        const val TEXT_TYPE = 24
    }
}
