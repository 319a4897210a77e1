package com.lanvino.common.controller.collaboration

import android.os.Bundle

/** The XMPP chat room of the monitored conference. */
data class CollabChatInfo(val chatId: String) {
    /** The arguments that open the conversation screen on the chat room. */
    fun toBundle(): Bundle = Bundle().apply { putString("CHAT_ROOM_ID", chatId) }
}
