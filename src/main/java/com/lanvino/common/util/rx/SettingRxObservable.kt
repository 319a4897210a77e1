package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import java.util.EnumSet

/**
 * A setting's value as an observable: each subscriber gets the current value, then every new value
 * when the setting changes (repeats are dropped). Without a reader the value is read as held by the
 * setting (lists and maps as copies).
 */
open class SettingRxObservable<T : Any>(
    private val settings: Settings,
    private val setting: ESetting,
    private val read: () -> T
) {
    @Suppress("UNCHECKED_CAST")
    constructor(settings: Settings, setting: ESetting) :
            this(settings, setting, { settings.getSettingValue(setting).value as T })

    val observable: Observable<T> = Observable.create<T> { emitter ->
        val observer = ISettingsObserver { emitter.onNext(read()) }
        settings.attachWeakObserver(observer, EnumSet.of(setting))
        emitter.setCancellable { settings.detachObserver(observer) }
        emitter.onNext(read())
    }.distinctUntilChanged()
}
