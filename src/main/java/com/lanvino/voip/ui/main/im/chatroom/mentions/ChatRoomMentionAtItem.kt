package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.voip.R

/**
 * A well-known mention of the drop-down, such as one that notifies the whole room: the text put
 * into the message and what it does.
 */
class ChatRoomMentionAtItem(val atText: String, val description: String) {

    companion object {
        /** One item per well-known mention, described in the user's language. */
        fun getKnownItems(getString: (Int) -> String): List<ChatRoomMentionAtItem> =
                WellKnowMention.values().map { ChatRoomMentionAtItem(it.atText, getString(descriptionOf(it))) }

        private fun descriptionOf(mention: WellKnowMention): Int = when (mention) {
            WellKnowMention.ALL -> R.string.tChatRoomMentionAllDescription
        }
    }
}
