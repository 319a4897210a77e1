package com.lanvino.common.controller.im.storiodb.entities

/*
 * File transfer states of one-on-one messages (see InstantMessageData and MessageFlag).
 */

val InstantMessageData.isTransfer: Boolean
    get() = MessageStatus.isTransferStatus(status)

val InstantMessageData.isIncomingFT: Boolean
    get() = MessageStatus.isIncomingTransferStatus(status)

val InstantMessageData.isOutgoingFT: Boolean
    get() = MessageStatus.isOutgoingTransferStatus(status)

/** Incoming transfer whose file arrived. */
val InstantMessageData.isIncomingReceived: Boolean
    get() = isIncomingFT && MessageFlag.fromStatus(status) == MessageFlag.COMPLETED

/** Transfer whose data is flowing, or accepted and about to flow. */
val InstantMessageData.isInProgress: Boolean
    get() = isTransfer && MessageStatus(status).isInProgress()

/** Incoming transfer that waits for the user to accept or decline it. */
val InstantMessageData.isWaitingForUserPrompt: Boolean
    get() = MessageStatus(status).isWaitingForUserPrompt()

/** Incoming transfer not opened yet. */
val InstantMessageData.isFileTransferUnread: Boolean
    get() = isIncomingFT && status and MessageStatus.READ_BIT == 0

/** The status as text, for the log. */
val InstantMessageData.statusDescription: String
    get() = if (isTransfer) {
        val direction = if (isIncomingFT) "incoming" else "outgoing"
        "$status ($direction ${MessageFlag.fromStatus(status)}${if (status and MessageStatus.READ_BIT != 0) ", read" else ""})"
    } else {
        status.toString()
    }

/** Sets the read mark of a transfer; a text message becomes read. */
fun markRead(message: InstantMessageData) {
    if (message.isTransfer) {
        message.status = message.status or MessageStatus.READ_BIT
    } else if (message.status == InstantMessageData.STATUS_IN_UNREAD) {
        message.status = InstantMessageData.STATUS_IN_READ
    }
}

fun isOutgoingImage(message: InstantMessageData): Boolean =
    message.status and MessageStatus.PREFIX_MASK == MessageStatus.PREFIX_OUTGOING_IMAGE

private fun moveTo(message: InstantMessageData, flag: MessageFlag) {
    val status = MessageStatus(message.status)
    status.setFlag(flag)
    message.status = status.intValue
}

fun moveToSentStatus(message: InstantMessageData) {
    message.fileTransferState = 100
    moveTo(message, MessageFlag.COMPLETED)
}

fun moveToFailToSend(message: InstantMessageData) {
    message.fileTransferState = 0
    moveTo(message, MessageFlag.FAILED)
}

fun moveToFailToReceive(message: InstantMessageData) {
    message.fileTransferState = 0
    moveTo(message, MessageFlag.FAILED)
}

fun moveToRemoteCancel(message: InstantMessageData) {
    message.fileTransferState = 0
    moveTo(message, MessageFlag.REMOTE_CANCEL)
}

fun moveToNotExists(message: InstantMessageData) {
    message.fileTransferState = 0
    moveTo(message, MessageFlag.OUT_FT_LOCAL_CANCEL)
}

fun moveToUnknownError(message: InstantMessageData) {
    message.fileTransferState = 0
    moveTo(message, MessageFlag.UNKNOWN_ERROR)
}
