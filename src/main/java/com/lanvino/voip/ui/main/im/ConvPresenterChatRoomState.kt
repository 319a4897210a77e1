package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.util.CrashInDebug
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

/** Passes the state changes of the presenter's own chat room only. */
internal class ChatRoomStateFilter(private val presenter: ConvPresenter) : Predicate<ChatRoom> {
    override fun test(room: ChatRoom): Boolean = room.id == presenter.chatRoom?.id
}

/** Takes the room's new state into the presenter's room and tells the screen. */
internal class ChatRoomStateConsumer(private val presenter: ConvPresenter) : Consumer<ChatRoom> {
    override fun accept(room: ChatRoom) {
        presenter.chatRoom?.state = room.state
        presenter.firePresenterEvent(ConvPresenter.Events.CHAT_STATE_CHANGED)
    }
}

internal object ChatRoomStateErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashInDebug.with("ConvPresenter", throwable)
    }
}
