package com.lanvino.common.uireusable.datatypes

import android.content.Context
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

/**
 * One row of the conversation list: a one-on-one conversation (IM or SMS) or a chat room, with the
 * name, picture, last message and unread count shown for it.
 */
class ConversationListItemData {

    /** The one-on-one conversation of the row; null for a chat room. */
    var imConversationData: ImConversationData? = null
        private set

    /** The chat room of the row; null for a one-on-one conversation. */
    var chatRoom: ChatRoom? = null
        private set

    val conversationId: ConversationId

    /** The buddy of a one-on-one conversation with a single participant, when there is one. */
    var buddy: Buddy? = null
        private set

    val hasBuddy: Boolean get() = buddy != null

    /** The name shown: the buddy's, the stored one, or the participants' names. */
    var displayName: String = ""
        private set

    private var mAvatar: Avatar = Avatar.None
    val avatar: Avatar get() = mAvatar

    /** Whether an address book contact was found for the SMS number(s). */
    var isContactMatched = false

    var noOfUnreadMsgs = 0

    /** The text of the last message, "" when there is none. */
    var lastMessage: String = ""
        private set

    /** The date of the last message, "" when there is none. */
    var lastMessageDate: String = ""
        private set

    var lastMessageTime: Long = 0
        private set

    constructor(context: Context, conversation: ImConversationData) {
        imConversationData = conversation
        conversationId = ConversationId.OneOnOneId(conversation.id)
        val participants = ParticipantsSet(conversation.participants)
        if (participants.size == 1) {
            val participant = participants.first
            buddy = BriaGraph.buddies.getBuddyByNewKey(participant.key)
            displayName = buddy?.displayName?.takeIf { it.isNotEmpty() }
                ?: conversation.displayName.takeIf { it.isNotEmpty() }
                ?: Participant.getNickName(participant.remoteAddress)
        } else {
            displayName = conversation.displayName.takeIf { it.isNotEmpty() }
                ?: participants.getShortParticipantList(context)
        }
        mAvatar = Avatar.of(buddy)
        BriaGraph.imData.getLastMessageForConversation(conversation.id)?.let { setLastMessage(context, MessageListItemData(it)) }
    }

    constructor(context: Context, room: ChatRoom) {
        chatRoom = room
        conversationId = ConversationId.ChatRoomId(room.id)
        displayName = room.name
        val chatRepo = BriaGraph.CHAT_REPO
        noOfUnreadMsgs = chatRepo.getNumberOfUnreadMessagesForConversation(room.id)
        chatRepo.getLastMessageForConversation(room.id)?.let { setLastMessage(context, MessageListItemData(it)) }
    }

    private fun setLastMessage(context: Context, message: MessageListItemData) {
        lastMessage = message.getMessage(context)
        lastMessageDate = message.getDateString()
        lastMessageTime = message.time
    }

    /** The matched contact's name and picture. */
    fun updateDisplayData(displayName: String?, avatar: Avatar) {
        setBuddyDispplayName(displayName)
        setAvatar(avatar)
    }

    fun setBuddyDispplayName(displayName: String?) {
        this.displayName = displayName ?: ""
    }

    fun setAvatar(avatar: Avatar) {
        mAvatar = avatar
    }
}
