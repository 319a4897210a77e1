package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * One row of the mentions drop-down: a room member, or a well-known "@" mention.
 */
sealed class ChatRoomMentionItem {
    class BuddyItem(val buddy: XmppBuddy, val displayName: String) : ChatRoomMentionItem()
    class AtItem(val atItem: ChatRoomMentionAtItem) : ChatRoomMentionItem()
}
