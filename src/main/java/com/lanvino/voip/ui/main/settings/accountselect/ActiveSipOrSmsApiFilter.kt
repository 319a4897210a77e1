/*
 * Lets through accounts that are active and are either SIP or SMS API accounts.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter

/**
 * Active SIP accounts and active SMS API accounts.
 */
class ActiveSipOrSmsApiFilter : IAccountsFilter {
    override fun pass(account: Account): Boolean =
        account.isActive && (AccountsFilter.SIP.pass(account) || AccountsFilter.SMSAPI.pass(account))
}
