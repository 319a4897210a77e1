package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** A setting read as a string, as a flowable keeping the latest value; see [SettingRxObservable]. */
class StringSettingFlowable(settings: Settings, setting: ESetting) {
    val flowable: Flowable<String> =
        StringSettingRxObservable(settings, setting).observable.toFlowable(BackpressureStrategy.LATEST)
}
