package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/** A Boolean setting as a flowable keeping the latest value; see [SettingRxObservable]. */
class BoolSettingFlowable(settings: Settings, setting: ESetting) {
    val flowable: Flowable<Boolean> =
        BoolSettingRxObservable(settings, setting).observable.toFlowable(BackpressureStrategy.LATEST)
}
