package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** An Integer setting as an observable; see [SettingRxObservable]. */
class IntSettingRxObservable(settings: Settings, setting: ESetting) :
    SettingRxObservable<Int>(settings, setting, { settings.getInt(setting) })
