package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The settings owner as an observable: each subscriber gets the current owner, then every new one.
 */
class RxSettingsOwner(private val settings: Settings) {
    private val subject: BehaviorSubject<String> = BehaviorSubject.createDefault(settings.owner)

    /** Held here, since the settings hold their owner observers weakly. */
    private val ownerObserver = ISettingsOwnerObserver { subject.onNext(settings.owner) }

    init {
        settings.attachWeakOwnerObserver(ownerObserver)
    }

    val behaviorObservable: Observable<String>
        get() = subject.distinctUntilChanged()
}
