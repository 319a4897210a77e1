package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether READ_PHONE_STATE is granted: [observable] replays the latest value and emits each new one
 * that [setNewValue] publishes (at start, and when the user grants it).
 */
object PhoneStatePermissionObservable {

    private val subject = BehaviorSubject.create<Boolean>().toSerialized()

    @JvmStatic
    val observable: Observable<Boolean> = subject

    @JvmStatic
    fun setNewValue(granted: Boolean) {
        subject.onNext(granted)
    }
}
