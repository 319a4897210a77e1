package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.Jid

/** A room this user has joined, as the joined-room list of the account keeps it. */
data class JoinedRoomData(val jid: Jid)
