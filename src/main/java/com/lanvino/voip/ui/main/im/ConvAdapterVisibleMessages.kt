package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.markRead

/**
 * The list shows the messages between the two positions (-1 when it shows none): the unread ones
 * among them are marked read, a chat room's together with the room, on the IM executor.
 */
fun InstantMessageDataProvider.setVisibleMessages(firstVisiblePosition: Int, lastVisiblePosition: Int) {
    if (firstVisiblePosition < 0 || lastVisiblePosition < firstVisiblePosition) return
    val unread = (firstVisiblePosition..lastVisiblePosition)
        .mapNotNull { getMessageAtPosition(it) }
        .filter { it.id >= 0 && if (it.isTransfer) it.isFileTransferUnread else !it.isRead }
    if (unread.isEmpty()) return

    val room = chatRoom
    imExecutorService.execute {
        if (room != null) {
            imData.chatRepo.markRoomRead(room)
        } else {
            val messages = unread.mapNotNull { it.instantMessageData }
            messages.forEach { markRead(it) }
            if (messages.isNotEmpty()) imData.markMessagesRead(messages)
        }
    }
}
