package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the call screen is in front (so the incoming call notification need not pop up over it).
 */
object CallUiActive {

    private val subject = BehaviorSubject.createDefault(false)

    /** The current state first, then each change. */
    val observable: Observable<Boolean> = subject.distinctUntilChanged()

    /** For the call screen: true while it is shown. */
    fun notifyActive(active: Boolean) {
        subject.onNext(active)
    }
}
