package com.lanvino.voip.ui.main.im.chatroom.edit

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.ChatRoomFieldValidator
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * Edits the name, description and topic of an existing chat room. The edits are made on a copy
 * of the stored room; leaving with unsaved edits asks first.
 */
class ChatRoomEditPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ROOM_NAME_DUPLICATED,
        NO_ACTIVE_ACCOUNT,
        UPDATE_SCREEN,
        CHAT_ROOM_SAVED,
        DISMISSED,
        SHOW_DISCARD_CHANGES_DIALOG,
        TOAST
    }

    private val chatRoomRepo: ChatRepoImpl
        get() = BriaGraph.CHAT_REPO
    private val chatRoomApi: ChatRoomApiImpl
        get() = BriaGraph.chatRoomApi
    private val accounts: IAccounts
        get() = BriaGraph.accounts

    /** The room as stored, to tell whether anything was edited. */
    private var storedChatRoom: ChatRoom? = null
    private var chatRoom: ChatRoom? = null

    private val nameErrorSubject: Subject<String> = BehaviorSubject.createDefault("").toSerialized()
    private val topicErrorSubject: Subject<String> = BehaviorSubject.createDefault("").toSerialized()
    private val descriptionErrorSubject: Subject<String> = BehaviorSubject.createDefault("").toSerialized()

    /** The error text of each field; an empty text clears the error. */
    val nameErrorObservable: Observable<String> get() = nameErrorSubject
    val topicErrorObservable: Observable<String> get() = topicErrorSubject
    val descriptionErrorObservable: Observable<String> get() = descriptionErrorSubject

    /** Only an owner may rename the room or change its description. */
    val isDataChangeEnabled: Boolean
        get() = chatRoom?.isUserOwner ?: false

    /** Loads the room to edit, unless it is the one already being edited. */
    fun setChatID(id: Long) {
        if (chatRoom?.id == id) {
            return
        }
        offloadLightWork {
            val room = chatRoomRepo.getChatRoom(id)
            storedChatRoom = room
            chatRoom = room?.copy()
            firePresenterEvent(Events.UPDATE_SCREEN)
        }
    }

    fun getNameText(): String? = chatRoom?.name

    fun getDescriptionText(): String? = chatRoom?.description

    fun getTopicText(): String? = chatRoom?.topic

    fun updateName(name: String) {
        chatRoom?.name = name
        nameErrorSubject.onNext("")
    }

    fun updateDescription(description: String) {
        chatRoom?.description = description
        descriptionErrorSubject.onNext("")
    }

    fun updateTopic(topic: String) {
        chatRoom?.topic = topic
        topicErrorSubject.onNext("")
    }

    /**
     * Checks the fields and that no other room has the name, then stores the room and sends the
     * change. Needs a registered XMPP account.
     */
    fun handleSave() {
        val room = chatRoom ?: return
        if (accounts.getAccounts(AccountsFilter.XMPP).none { it.state == ERegistrationState.Registered }) {
            firePresenterEvent(Events.NO_ACTIVE_ACCOUNT)
            return
        }
        room.name = room.name.trim()
        offloadLightWork {
            val result = ChatRoomFieldValidator.validate(room, context)
            if (!result.isValid) {
                result.errors.forEach {
                    when (it.property) {
                        ChatRoom::name -> nameErrorSubject.onNext(it.errorMessage)
                        ChatRoom::description -> descriptionErrorSubject.onNext(it.errorMessage)
                        ChatRoom::topic -> topicErrorSubject.onNext(it.errorMessage)
                    }
                }
                return@offloadLightWork
            }
            if (chatRoomRepo.allChatRooms.any { it.name == room.name && it.chatKey != room.chatKey }) {
                firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
                return@offloadLightWork
            }
            room.modTime = System.currentTimeMillis()
            chatRoomApi.updateRoom(room)
            storedChatRoom = room.copy()
            firePresenterEvent(Events.CHAT_ROOM_SAVED, Bundle(1).apply { putLong("CHAT_ROOM", room.id) })
        }
    }

    fun handleDismissRoomUpKey() = dismissOrAsk()

    fun handleDismissRoomBackKey() = dismissOrAsk()

    /** Leaves without saving. */
    fun forceDismissChatRoom() {
        chatRoom = storedChatRoom?.copy()
        firePresenterEvent(Events.DISMISSED, roomBundle())
    }

    private fun dismissOrAsk() {
        if (chatRoom != storedChatRoom) {
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(Events.DISMISSED, roomBundle())
        }
    }

    private fun roomBundle(): Bundle? = chatRoom?.let { Bundle(1).apply { putLong("CHAT_ROOM", it.id) } }
}
