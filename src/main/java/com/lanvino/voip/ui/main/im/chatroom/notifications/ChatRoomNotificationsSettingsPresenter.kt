/*
 * Holds the notification level being edited for one chat room, plus the level to restore when mute
 * is turned off. setChatId loads the room inside offloadLightWork and assigns activeLevel, whose
 * setter fires UPDATE_SCREEN on every assignment. actionSave re-reads the room by id and writes
 * the level to the repository and the API, then fires GO_UP with the room id bundle. setChatId
 * must have loaded a room first, because id is -1 until then.
 */
package com.lanvino.voip.ui.main.im.chatroom.notifications

import android.os.Bundle

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class ChatRoomNotificationsSettingsPresenter : AbstractPresenter() {
    private var chatRoom: ChatRoom? = null
    var previousLevel: ChatRoomNotificationLevel = ChatRoomNotificationLevel.ALL

    private val chatRoomRepo: ChatRepoImpl
        get() = BriaGraph.CHAT_REPO
    private val chatRoomApi: ChatRoomApiImpl
        get() = BriaGraph.chatRoomApi
    /**
     * The setter keeps the outgoing level as previousLevel unless that level is MUTE. Example: ALL
     * to MENTIONS stores ALL, then MENTIONS to MUTE stores MENTIONS, then MUTE to ALL leaves
     * MENTIONS in place.
     */
    var activeLevel: ChatRoomNotificationLevel = ChatRoomNotificationLevel.ALL
        set(value) {
            // Remember previous (only active)
            if (field != ChatRoomNotificationLevel.MUTE) {
                previousLevel = field
            }
            field = value

            // Update screen
            firePresenterEvent(Events.UPDATE_SCREEN)
        }

    fun setChatId(chatId: Long) {
        offloadLightWork {
            chatRoomRepo.getChatRoom(chatId)?.let {
                chatRoom = it
                activeLevel = it.notificationsLevel
            }
        }
    }

    val id: Long
        get() = chatRoom?.id ?: -1L

    fun actionSave() {
        offloadLightWork {
            // The room is looked up again by id. If the repository returns null, nothing is saved
            // and GO_UP is not fired.
            chatRoomRepo.getChatRoom(id)?.let {
                it.notificationsLevel = activeLevel
                chatRoomRepo.updateChatRoom(it)
                chatRoomApi.updateNotificationInPrivateData(it)
                firePresenterEvent(Events.GO_UP, chatRoomData)
            }
        }
    }

    val chatRoomData: Bundle
        get() = Bundle(1).also {
            it.putLong("CHAT_ROOM", chatRoom?.id ?: 0L)
        }

    fun setMute(checked: Boolean) {
        if (checked) {
            // Mute
            if (activeLevel!=ChatRoomNotificationLevel.MUTE) {
                previousLevel = activeLevel
            }

            activeLevel = ChatRoomNotificationLevel.MUTE
        } else {
            // UnMute => use previous active (or ALL if was initialized MUTED)
            activeLevel = previousLevel;
        }
    }

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN,
        GO_UP
    }
}
