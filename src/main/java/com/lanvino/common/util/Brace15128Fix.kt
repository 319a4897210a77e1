package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.core.Settings

/**
 * Keeps the SIP accounts' IM presence flag off while the global IM presence setting is off (see
 * [Brace15128FixSettingsObserver]), for as long as this object lives: the settings hold their
 * observers weakly, so this holds it.
 */
class Brace15128Fix(settings: Settings, accounts: IAccounts) {

    private val observer = Brace15128FixSettingsObserver(settings, accounts)

    init {
        settings.attachWeakObserver(observer)
    }
}
