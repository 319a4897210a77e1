/*
 * Holds the latest call quality in a serialized BehaviorSubject seeded with Unknown; publishValue
 * pushes updates, observable emits only changes, and currentValue returns the latest value at
 * once.
 */
package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object CallQualityObservable {
    private val mSubject = BehaviorSubject.createDefault(CallQuality.Unknown).toSerialized()

    @JvmStatic
    val observable: Observable<CallQuality>
        get() = mSubject.distinctUntilChanged()

    @JvmStatic
    val currentValue: CallQuality
        get() = mSubject.blockingFirst()

    @JvmStatic
    fun publishValue(callQuality: CallQuality) {
        mSubject.onNext(callQuality)
    }
}
