package com.lanvino.common.controller.im.chatroom.joinedroom

/**
 * The list of joined rooms of one XMPP account, so that the rooms are joined again after a new
 * connection.
 */
class JoinedRoomSyncApi {
    private val rooms = LinkedHashSet<JoinedRoomData>()

    val joinedRooms: List<JoinedRoomData>
        @Synchronized get() = rooms.toList()

    @Synchronized
    fun addJoinedRooms(joined: Collection<JoinedRoomData>) {
        rooms.addAll(joined)
    }

    @Synchronized
    fun removeJoinedRoom(room: JoinedRoomData) {
        rooms.remove(room)
    }
}
