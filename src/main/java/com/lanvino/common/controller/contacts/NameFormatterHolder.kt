package com.lanvino.common.controller.contacts

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import java.util.EnumSet

/**
 * Holds the name formatter of one kind of contact for the current sort order setting
 * (ESetting.ContactSortOrder); names are displayed first name first.
 */
open class NameFormatterHolder<T : Any>(
    private val settings: Settings,
    private val create: (ContactNamesArrangement, ContactsSortBy) -> T
) {
    private val sortOrder: Observable<Int> = Observable.create<Int> { emitter ->
        val observer = ISettingsObserver { emitter.onNext(settings.getInt(ESetting.ContactSortOrder)) }
        settings.attachWeakObserver(observer, EnumSet.of(ESetting.ContactSortOrder))
        emitter.setCancellable { settings.detachObserver(observer) }
        emitter.onNext(settings.getInt(ESetting.ContactSortOrder))
    }.distinctUntilChanged()

    /** The formatter for the setting now. */
    val current: T
        get() = create(ContactNamesArrangement.FirstNameThenLastName, ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

    /** The current formatter, then a new one on every change of the sort order. */
    val observable: Observable<T>
        get() = sortOrder.map { create(ContactNamesArrangement.FirstNameThenLastName, ContactsSortBy.fromRawIntValue(it)) }

    val flowable: Flowable<T>
        get() = observable.toFlowable(BackpressureStrategy.LATEST)
}
