package com.lanvino.common.controller.im.filetransfer

import com.counterpath.sdk.XmppFileTransfer
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus

/** The state of one file of a transfer, kept while the transfer runs. */
class MessageInfo(
    val messageId: Long,
    var status: MessageStatus,
    var progress: Int,
    var filePath: String?,
) {
    companion object {
        fun fromMessage(message: InstantMessageData): MessageInfo =
            MessageInfo(message.id, MessageStatus.fromStatusId(message.status), message.fileTransferState, message.filePath)
    }
}

/** A file transfer of a conversation and its files, by SDK item handle. */
class FileTransferInfo(
    val conversation: ImConversationData,
    val fileTransfer: XmppFileTransfer,
    val messages: MutableMap<Int, MessageInfo>,
) {
    /** Whether no file is waiting or being sent any more. */
    fun allItemsFinished(): Boolean = messages.values.none {
        it.status.isInProgress() || it.status.isWaitingForUserPrompt() || it.status.isOutgoingPending()
    }
}
