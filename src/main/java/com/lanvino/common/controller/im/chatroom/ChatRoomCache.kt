package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppMultiUserChat
import com.lanvino.common.controller.im.v2.Jid

/** Where a room's SDK chat stands. */
enum class ChatRoomCacheState {
    /** Invited by someone; not joined. */
    INVITED,
    /** Join asked for by this user. */
    WAITING_TO_JOIN,
    /** Join asked for again after a new connection. */
    WAITING_TO_JOIN_FROM_SYNC,
    JOINED,
}

/** The SDK chat of a room and its state. */
class ChatRoomCacheItem(
    val chatKey: Jid,
    val xmppChat: XmppMultiUserChat,
    @Volatile var state: ChatRoomCacheState,
    val isCollab: Boolean = false,
)

/** The SDK chats of the rooms, by chat and by room JID. */
class ChatRoomCache {
    private val items = LinkedHashMap<Int, ChatRoomCacheItem>()

    @Synchronized
    fun put(item: ChatRoomCacheItem) {
        items[item.xmppChat.handle()] = item
    }

    @Synchronized
    fun getChatRoomCacheItem(chat: XmppMultiUserChat): ChatRoomCacheItem? = items[chat.handle()]

    @Synchronized
    fun getChatRoomCacheItem(chatKey: Jid): ChatRoomCacheItem? = items.values.lastOrNull { it.chatKey == chatKey }

    @Synchronized
    fun getChatKeyByChat(chat: XmppMultiUserChat): Jid? = items[chat.handle()]?.chatKey

    @Synchronized
    fun remove(chat: XmppMultiUserChat) {
        items.remove(chat.handle())
    }

    @Synchronized
    fun hasWaitingToJoinChats(): Boolean = items.values.any { it.state == ChatRoomCacheState.WAITING_TO_JOIN }

    @Synchronized
    fun allItems(): List<ChatRoomCacheItem> = items.values.toList()
}
