package com.lanvino.common.controller.im.chatroom.joinedroom

import com.counterpath.sdk.XmppMultiUserChatApi
import com.counterpath.sdk.pb.Xmppmultiuserchat
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel

/**
 * The joined rooms of one XMPP account with their notification levels, kept as the account's
 * room bookmarks in the server's private storage, so that the rooms are joined again after a new
 * connection, a new start or on another device. Nothing is written before the server's
 * bookmarks are read ([restore]), so that none of them is lost.
 */
class JoinedRoomSyncApi(private val api: XmppMultiUserChatApi) {
    private val rooms = LinkedHashMap<JoinedRoomData, ChatRoomNotificationLevel>()
    private var restored = false

    @Synchronized
    fun addJoinedRooms(joined: Collection<JoinedRoomData>) {
        for (room in joined) rooms.putIfAbsent(room, ChatRoomNotificationLevel.ALL)
        store()
    }

    @Synchronized
    fun removeJoinedRoom(room: JoinedRoomData) {
        if (rooms.remove(room) != null) store()
    }

    @Synchronized
    fun setNotificationLevel(room: JoinedRoomData, level: ChatRoomNotificationLevel) {
        rooms[room] = level
        store()
    }

    /** Takes in the bookmarks that the server keeps; the rooms joined meanwhile are added to them. */
    @Synchronized
    fun restore(bookmarks: Map<JoinedRoomData, ChatRoomNotificationLevel>) {
        val joinedMeanwhile = rooms.keys - bookmarks.keys
        rooms.putAll(bookmarks)
        restored = true
        if (joinedMeanwhile.isNotEmpty()) store()
    }

    private fun store() {
        if (!restored) return
        api.setRoomBookmarks(rooms.map { (room, level) ->
            Xmppmultiuserchat.RoomBookmark().apply {
                jid = room.jid.userAtDomain
                notificationsLevel = level.value
            }
        })
    }
}
