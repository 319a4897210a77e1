package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet

/**
 * A chat room of an XMPP account (a multi-user chat): public or private room, group chat, or
 * the chat of a collaboration conference. Stored in ChatRoom_Table; [chatKey] is the room's
 * JID (column roomKey), the participant sets are stored as serialized buddy keys.
 */
@Entity(tableName = "ChatRoom_Table")
data class ChatRoom(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    /** A [ChatType] id: CHAT_ROOM (public), PCR (private) or PCR_GROUPCHAT. */
    var type: Int = ChatType.CHAT_ROOM.typeId,
    var chatKey: Jid = InvalidJid(""),
    /** user@domain of the XMPP account the room belongs to. */
    var accountId: String = "",
    var name: String = "",
    var description: String = "",
    var topic: String? = null,
    var nickname: String = "",
    var publicRoom: Boolean = false,
    var collab: Boolean = false,
    var owners: ParticipantsSet = ParticipantsSet(),
    var members: ParticipantsSet = ParticipantsSet(),
    var invited: ParticipantsSet = ParticipantsSet(),
    var state: ChatRoomState = ChatRoomState.ACTIVE,
    var notificationsLevel: ChatRoomNotificationLevel = ChatRoomNotificationLevel.ALL,
    var creationTime: Long = 0,
    var joinTime: Long = 0,
    var modTime: Long = 0,
    var lastInteractionTime: Long = 0,
) {
    enum class Kind { ChatRoom, Collab, GroupChat }

    val kind: Kind
        get() = when {
            collab -> Kind.Collab
            type == ChatType.PCR_GROUPCHAT.typeId -> Kind.GroupChat
            else -> Kind.ChatRoom
        }

    val isGroupChat: Boolean get() = type == ChatType.PCR_GROUPCHAT.typeId

    fun isOffline(): Boolean = state == ChatRoomState.OFFLINE

    /** The first letters of the first two words of the room's name, upper case; "" for no name. */
    val initials: String
        get() = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { it.substring(0, 1) }.uppercase()

    /** The keys of the members that are XMPP buddies. */
    val memberKeys: Set<XmppChatParticipantKey>
        get() = members.mapNotNull { BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(it.key) }.toSet()

    /** Whether the room's own account is one of its owners. */
    val isUserOwner: Boolean get() = owners.containsRemoteAddress(accountId)
}
