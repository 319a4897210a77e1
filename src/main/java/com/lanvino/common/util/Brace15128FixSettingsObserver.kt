package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue

/**
 * When the global IM presence setting is turned off, the per-account IM presence flag
 * of SIP accounts is turned off as well, so that it doesn't keep IM presence on.
 */
internal class Brace15128FixSettingsObserver(private val settings: Settings,
                                             private val accounts: IAccounts) : ISettingsObserver {

    /**
     * Runs on any settings change, not only ImPresence, and only ever clears the per-account flag,
     * never sets it back.
     */
    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        if (!settings.getBool(ESetting.ImPresence)) {
            accounts.getAccounts(AccountsFilter.SIP).forEach {
                if (it.getBool(EAccountSetting.IsIMPresence)) {
                    val sipParams: AccountData = it.getData()
                    val value : AbstractSettingValue<*>? = sipParams.accountSettings[EAccountSetting.IsIMPresence]
                    // If the account has no entry for this setting, nothing is changed.
                    value?.assign(false)
                }
            }
        }
    }

}
