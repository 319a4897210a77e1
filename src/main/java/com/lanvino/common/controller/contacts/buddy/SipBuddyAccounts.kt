package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.rx.Optional

/** Finds the SIP account through which a SIP buddy (by its server) is reached. */
class SipBuddyAccounts(private val accounts: IAccounts) {

    /** The first registered SIP account whose domain is the server. */
    fun findRegisteredAccountForServer(server: Server): Optional<Account> =
        Optional.fromNullable(
            accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
                .firstOrNull { Server.tryCreateFromString(it.getStr(EAccountSetting.Domain)) == server }
        )
}
