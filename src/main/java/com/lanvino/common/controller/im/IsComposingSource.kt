package com.lanvino.common.controller.im

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * The typing notices of the remote sides, by conversation, as ChatApi gets them from the SDK.
 */
class IsComposingSource {

    /** Whether the other side of [conversationId] is typing. */
    data class IsComposing(val conversationId: ConversationId, val isComposing: Boolean)

    private val subject: Subject<IsComposing> = PublishSubject.create<IsComposing>().toSerialized()

    val observable: Observable<IsComposing> get() = subject.hide()

    fun onComposing(conversationId: ConversationId, isComposing: Boolean) = subject.onNext(IsComposing(conversationId, isComposing))
}
