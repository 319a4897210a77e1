package com.lanvino.common.controller.im.storiodb.entities

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/*
 * File transfer states of the rows of a message list, from their status (see InstantMessageData
 * and MessageFlag). Several are both a property and a function, as their callers use them.
 */

/** The direction and kind part of the status: 256, 512, 768 or 1024 for transfers, else 0. */
fun MessageListItemData.getStatusPrefix(): Int = status and MessageStatus.PREFIX_MASK

private val MessageListItemData.flag: MessageFlag? get() = MessageFlag.fromStatus(status)

val MessageListItemData.isTransfer: Boolean get() = MessageStatus.isTransferStatus(status)

@JvmName("isTransferFun")
fun MessageListItemData.isTransfer(): Boolean = isTransfer

val MessageListItemData.isIncomingFT: Boolean get() = MessageStatus.isIncomingTransferStatus(status)

@JvmName("isIncomingFTFun")
fun MessageListItemData.isIncomingFT(): Boolean = isIncomingFT

val MessageListItemData.isOutgoingFT: Boolean get() = MessageStatus.isOutgoingTransferStatus(status)

@JvmName("isOutgoingFTFun")
fun MessageListItemData.isOutgoingFT(): Boolean = isOutgoingFT

/** An incoming transfer of a file that is not an image. */
val MessageListItemData.isIncomingFile: Boolean
    get() = isIncomingFT && msgType != MessageListItemData.MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER

/** An incoming transfer whose file arrived. */
val MessageListItemData.isIncomingReceived: Boolean get() = isIncomingFT && flag == MessageFlag.COMPLETED

@JvmName("isIncomingReceivedFun")
fun MessageListItemData.isIncomingReceived(): Boolean = isIncomingReceived

/** An incoming transfer not opened yet. */
val MessageListItemData.isFileTransferUnread: Boolean
    get() = isIncomingFT && status and MessageStatus.READ_BIT == 0

@JvmName("isFileTransferUnreadFun")
fun MessageListItemData.isFileTransferUnread(): Boolean = isFileTransferUnread

/** An outgoing transfer whose file was missing. */
fun MessageListItemData.isOutgoingFileNotExists(): Boolean = isOutgoingFT && flag == MessageFlag.OUT_FT_LOCAL_CANCEL

fun MessageListItemData.transferSuccessfullyFinished(): Boolean = isTransfer && flag == MessageFlag.COMPLETED

/** Accept and decline are offered while an incoming transfer waits for the user. */
fun MessageListItemData.showAcceptDeclineButtons(): Boolean =
    isIncomingFT && (flag == MessageFlag.WAITING || flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO)

/** Cancel is offered while a transfer waits or runs. */
fun MessageListItemData.showCancelButton(): Boolean =
    isTransfer && (flag == MessageFlag.WAITING || flag == MessageFlag.IN_PROGRESS || flag == MessageFlag.INCOMING_FT_RECEIVING) &&
            !showAcceptDeclineButtons()

fun MessageListItemData.showProgressBar(): Boolean = showHorizontalProgressBar() || showIndeterminateProgressBar()

/** A running transfer with a known share done. */
fun MessageListItemData.showHorizontalProgressBar(): Boolean =
    isTransfer && flag == MessageFlag.IN_PROGRESS && fileTransferProgress > 0

/** A transfer accepted or started whose data has not started to flow. */
fun MessageListItemData.showIndeterminateProgressBar(): Boolean =
    isTransfer && (flag == MessageFlag.INCOMING_FT_RECEIVING || (flag == MessageFlag.IN_PROGRESS && fileTransferProgress == 0) ||
            (isOutgoingFT && flag == MessageFlag.WAITING))

/** A failed or cancelled transfer shows why. */
fun MessageListItemData.isErrorTextVisible(): Boolean = isTransfer && when (flag) {
    MessageFlag.FAILED, MessageFlag.INCOMING_FT_REJECTED, MessageFlag.OUT_FT_LOCAL_CANCEL,
    MessageFlag.REMOTE_CANCEL, MessageFlag.UNKNOWN_ERROR -> true
    else -> false
}

/** The state of a transfer as text; empty for other messages. */
fun MessageListItemData.getStatusText(context: Context): String {
    if (!isTransfer) return ""
    val id = when (flag) {
        MessageFlag.WAITING -> if (isIncomingFT) R.string.tImctrlFtWaitingForAccept else R.string.tImctrlFtPending
        MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO -> R.string.tImctrlFtWaitingForAccept
        MessageFlag.IN_PROGRESS, MessageFlag.INCOMING_FT_RECEIVING -> if (isIncomingFT) R.string.tImctrlFtReceiving else R.string.tImctrlFtSending
        MessageFlag.COMPLETED -> if (isIncomingFT) R.string.tImctrlFtReceived else R.string.tImctrlFtSent
        MessageFlag.FAILED -> R.string.tImctrlFtFailed
        MessageFlag.INCOMING_FT_REJECTED -> R.string.tImctrlFtDeclined
        MessageFlag.OUT_FT_LOCAL_CANCEL -> if (isOutgoingFT) R.string.tFileDoesNotExist else R.string.tImctrlFtCancelled
        MessageFlag.REMOTE_CANCEL -> R.string.tImctrlFtCancelledByRemote
        MessageFlag.UNKNOWN_ERROR, null -> R.string.tImctrlFtFailed
    }
    return context.getString(id)
}

/** The icon of a file by its extension: images get the image icon, others the file icon. */
fun getIconByFileType(extension: String): Int = when (extension.lowercase()) {
    "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic" -> R.drawable.ic_image_dark
    else -> R.drawable.ic_file_24dp
}
