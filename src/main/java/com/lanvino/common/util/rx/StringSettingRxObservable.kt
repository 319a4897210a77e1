package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** A setting read as a string, as an observable; see [SettingRxObservable]. */
class StringSettingRxObservable(settings: Settings, setting: ESetting) :
    SettingRxObservable<String>(settings, setting, { settings.getStr(setting) })
