package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** A Boolean setting as an observable; see [SettingRxObservable]. */
class BoolSettingRxObservable(settings: Settings, setting: ESetting) :
    SettingRxObservable<Boolean>(settings, setting, { settings.getBool(setting) })
