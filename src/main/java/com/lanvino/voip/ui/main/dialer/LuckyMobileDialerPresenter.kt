/*
 * Adds two checks to the dialer presenter for the screen: whether the primary account's
 * registration has crossed the Registered boundary since the last reported change, and the stored
 * Wi-Fi warning setting. Settings and accounts are fetched from the shared graph on every access,
 * so nothing is cached apart from the last reported state.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph

class LuckyMobileDialerPresenter : DialerPresenter() {

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    /**
     * Holds the state from the last reported change. It starts as Unregistered, so the first
     * Registered reading counts as a change.
     */
    private var mOldPrimaryAcctStatus: ERegistrationState = ERegistrationState.Unregistered

    // True when the primary account has moved into or out of the Registered state since the last check.
    fun isAccountStatusSignificantChanged(): Boolean {
        val account = this.accounts.primaryAccount ?: return false
        val stateNew = account.state
        if (mOldPrimaryAcctStatus === ERegistrationState.Registered && stateNew !== ERegistrationState.Registered) {
            mOldPrimaryAcctStatus = stateNew
            return true
        }
        if (mOldPrimaryAcctStatus !== ERegistrationState.Registered && stateNew === ERegistrationState.Registered) {
            mOldPrimaryAcctStatus = stateNew
            return true
        }
        return false
    }

    fun doNotAskWiFiWarningDialog(): Boolean {
        return this.settings.getBool(ESetting.WiFiWarningDialogShow)
    }
}
