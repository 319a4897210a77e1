package com.lanvino.common.modules

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Hands the parsed push messages (as bundles) to the components that subscribe to [messages].
 */
object PushMessageDispatcher {
    private val subject = PublishSubject.create<Bundle>().toSerialized()

    val messages: Observable<Bundle> = subject

    fun dispatch(parsedPushMessage: Bundle) {
        subject.onNext(parsedPushMessage)
    }
}
