/*
 * Applies an affiliation list that the SDK reports for a room to the stored chat room. It resolves
 * the chat to its room key, loads the room, and turns each listed jid into a participant keyed by
 * the room's account. Depending on the list type and whether the room is public, it replaces or
 * extends the owner or member set, then saves the room. A missing key or room only logs a warning
 * and changes nothing.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatListRequestedRunnable(
    private val api: ChatRoomApiImpl,
    private val args: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        Log.d("ChatRoomApi", "onMultiUserChatListRequested type: ${args.xmppMultiUserChatListType}")
        val chatKey = api.cache.getChatKeyByChat(chat)
        if (chatKey != null) {
            Log.d("ChatRoomApi", "Room: $chatKey; type: ${args.xmppMultiUserChatListType}, " +
                    "jids: ${args.configurationsListItemsList.map{it.jid}.joinToString()}")
            val chatRoom = api.chatRepo.getChatRoomByJid(chatKey)
            if (chatRoom != null) {
                val participants = ParticipantsSet().apply {
                    args.configurationsListItemsList.forEach {
                        // Buddy keys are built from the Xmpp account type, the room's accountId
                        // and the listed jid. A duplicate jid yields the same key.
                        val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, chatRoom.accountId, it.jid)
                        this.add(Participant(buddyKey))
                    }
                }
                // raw list type values as reported by the SDK
                when (args.xmppMultiUserChatListType) {
                    // List type 4 replaces the whole set, owners for a public room and members for
                    // a private one. An empty list therefore clears that set.
                    4 -> {
                        if (chatRoom.publicRoom)
                            chatRoom.owners.let{
                                it.clear()
                                it.addAll(participants)
                            }
                        else
                            chatRoom.members.let{
                                it.clear()
                                it.addAll(participants)
                            }
                    }
                    // List type 2 only adds members to private rooms without clearing, so earlier
                    // members stay. A public room ignores this type.
                    2 -> {
                        if (chatRoom.publicRoom.not())
                            chatRoom.members.addAll(participants)
                    }
                    else -> CrashInDebug.with("ChatRoomApi", "Unexpected list type: ${args.xmppMultiUserChatListType}")
                }
                // The room is saved after type 2 on a public room too, even though nothing
                // changed.
                api.chatRepo.updateChatRoom(chatRoom)
            } else {
                Log.w("ChatRoomApi", "Chat room not found for chat key $chatKey")
            }
        } else {
            Log.w("ChatRoomApi", "Chat key not found for handle ${chat.handle()}")
        }
    }
}
