package com.lanvino.common.uiframework.helpers

import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Signals that the user chose to decline the ringing call with a quick response (message).
 */
object QuickRensponseActive {

    private val subject = PublishSubject.create<GenericSignal>()

    val observable: Observable<GenericSignal> = subject

    fun notifyClicked() {
        subject.onNext(GenericSignal("QuickResponseClicked"))
    }
}
