/*
 * Wraps either a one-on-one InstantMessageData or a chat room Message behind one set of
 * properties, so list code can treat both kinds alike. Each property reads from the wrapped entity
 * on every access, and the text and status setters write straight into that entity, so any change
 * shows on the entity itself.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

sealed class ConversationMessage {
    abstract val id: ConversationMessageId
    abstract var text: String
    abstract var status: Int
    abstract val isFileUpload: Boolean
    abstract val filePath: String

    class OneOnOne(val entity: InstantMessageData) : ConversationMessage() {
        override val id: ConversationMessageId get() = ConversationMessageId.OneOnOneId(entity.id)
        override var text: String
            get() = entity.message
            set(value) {
                entity.message = value
            }
        override val isFileUpload: Boolean get() = entity.isFileUpload
        /**
         * A null file path on the entity is reported as an empty string, so callers never get null
         * here.
         */
        override val filePath: String get() = entity.filePath ?: ""
        override var status: Int
            get() = entity.status
            set(value) {
                entity.status = value
            }
    }

    class ChatRoom(val entity: Message) : ConversationMessage() {
        override val id: ConversationMessageId get() = ConversationMessageId.ChatRoomId(entity.id)
        override var text: String
            get() = entity.text
            set(value) {
                entity.text = value
            }
        override val isFileUpload: Boolean get() = entity.isFileUpload
        override val filePath: String get() = entity.filePath ?: ""
        override var status: Int
            get() = entity.status
            set(value) {
                entity.status = value
            }
    }
}
