/*
 * Builds the string that identifies an account to remote sync, chosen by account type. Equality
 * between SyncAccount objects depends only on that string.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

class SyncAccount {

    var account: String = ""
        private set

    constructor(data: AccountData) {
        account = createSyncString(data)
    }

    /**
     * The string is stored exactly as given, with no prefix added, so it must already be in the
     * built form to match.
     */
    constructor(type: EAccountType, account: String) {
        this.account = account
    }

    /**
     * Rebuilds the string from the account's current data on each call.
     */
    fun isSameAccount(account: Account) = this.account == createSyncString(account.data)

    private fun createSyncString(data: AccountData) = when (data.type) {
        EAccountType.SmsApi -> "tel:" + data.getStr(EAccountSetting.UserName)
        EAccountType.Sip -> {
            var domain = data.getStr(EAccountSetting.Domain)
            val userName = data.getStr(EAccountSetting.UserName)
            if (domain.contains(":")) {
                domain = domain.substring(0, domain.lastIndexOf(":"))
            }
            "sip:$userName@$domain"
        }
        else -> {
            var domain = data.getStr(EAccountSetting.Domain)
            val userName = data.getStr(EAccountSetting.UserName)
            if (domain.contains(":")) {
                domain = domain.substring(0, domain.lastIndexOf(":"))
            }
            "xmpp:$userName@$domain"
        }
    }

    override fun equals(other: Any?) = other is SyncAccount && account == other.account
}
