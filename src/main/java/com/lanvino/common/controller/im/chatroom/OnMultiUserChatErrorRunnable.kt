/*
 * Reacts to one multi-user chat error from the SDK by mapping its type, finding the room's cache
 * item and, for room-not-found or not-a-member errors, clearing the cache and joined-room sync
 * state in the way that fits how far the join had got. Both paths end by publishing a
 * ChatRoomErrorEvent on the API's error observable. The room key is included only when a cache
 * item exists.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatErrorRunnable(
    private val api: ChatRoomApiImpl,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val type = ChatRoomErrorType.fromSdkValue(msg.type)
        val item = api.cache.getChatRoomCacheItem(chat)
        if (item != null) {
            Log.e("ChatRoomApi", "On onMultiUserChatError ${msg.error} type: '$type' state: ${item.state} room: ${item.chatKey}")
            when (type) {
                ChatRoomErrorType.RoomNotFound -> {
                    when (item.state) {
                        ChatRoomCacheState.INVITED -> {
                            // An invitation to a room that no longer exists is declined with an
                            // empty reason, then the chat is dropped from the cache.
                            chat.decline("")
                            api.cache.remove(chat)
                        }
                        ChatRoomCacheState.WAITING_TO_JOIN -> {
                            // The cache entry is removed through the item's own chat handle, not
                            // the event's chat.
                            api.cache.remove(item.xmppChat)
                            // The joinedRoomsToSync batch is handed to the account's sync API only
                            // when the last waiting room is gone. While other rooms still wait,
                            // the batch keeps growing.
                            if (api.cache.hasWaitingToJoinChats().not()) {
                                api.joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(api.joinedRoomsToSync)
                                api.joinedRoomsToSync.clear()
                            }
                        }
                        ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                            val chatRoom = api.chatRepo.getChatRoomByJid(item.chatKey)
                            if (chatRoom != null) {
                                // Only private rooms that are not active are marked OFFLINE.
                                // Public rooms, or rooms missing from the repository, keep their
                                // stored state.
                                if (chatRoom.publicRoom.not()) {
                                    if (api.isChatRoomActive(chatRoom.chatKey).not()) {
                                        Log.d("ChatRoomApi", "onMultiUserChatError: WAITING_TO_JOIN_FROM_SYNC [${chatRoom.name}] goes OFFLINE")
                                        chatRoom.state = ChatRoomState.OFFLINE
                                        api.chatRepo.updateChatRoom(chatRoom)
                                    }
                                }
                            }
                            // The room leaves the joined-room sync list and the cache even when
                            // the repository has no record of it.
                            api.joinedRoomSyncApis[chat.api.account]?.removeJoinedRoom(JoinedRoomData(item.chatKey))
                            api.cache.remove(chat)
                        }
                        else -> {}
                    }
                }
                ChatRoomErrorType.NotAMember -> {
                    // Collab rooms keep both their cache entry and their sync entry when this
                    // error arrives.
                    if (!item.isCollab) {
                        api.joinedRoomSyncApis[chat.api.account]?.removeJoinedRoom(JoinedRoomData(item.chatKey))
                        api.cache.remove(chat)
                    }
                }

                ChatRoomErrorType.NoError,
                ChatRoomErrorType.PasswordRequired,
                ChatRoomErrorType.UserBanned,
                ChatRoomErrorType.CreationRestricted,
                ChatRoomErrorType.ReservedNicknameRequired,
                ChatRoomErrorType.NicknameConflict,
                ChatRoomErrorType.MaximumUsersReached,
                ChatRoomErrorType.OtherError -> Log.d("ChatRoomApi", "Not handling $type.")
            }
            // Publishing happens after the cleanup above, so observers run once any cache removals
            // are done.
            api.errorEventObservable.onNext(ChatRoomErrorEvent(chat, item.chatKey, type, msg.error))
        } else {
            api.errorEventObservable.onNext(ChatRoomErrorEvent(chat, null, type, msg.error))
        }
    }

}
