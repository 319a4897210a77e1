/*
 * Keeps a weak set of the SDK XMPP accounts already reported. It checks each XMPP account at
 * start-up, and checks an account again on each of its registration or channel state changes. The
 * first check that finds a given SDK account calls the callback; later checks of that account do
 * nothing.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.counterpath.sdk.XmppAccount
import java.util.WeakHashMap

/**
 * Calls [onNewSdkAccount] once for each SDK XMPP account of the accounts: for those there now, and
 * for each one created later (its account reports a state change when it registers).
 */
internal class XmppSdkAccountTracker(
    private val accounts: IAccounts,
    private val onNewSdkAccount: (Account, XmppAccount) -> Unit
) {
    private val seen = WeakHashMap<XmppAccount, Boolean>()

    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) = check(account)

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) =
            check(account)
    }

    /**
     * The observer is attached before the scan, so an account that registers in between is not
     * missed; if both reach it, seen lets only one call through.
     */
    init {
        accounts.attachStateObserver(stateObserver)
        accounts.getAccounts(AccountsFilter.XMPP).forEach(::check)
    }

    private fun check(account: Account) {
        val sdkAccount = account.sdkXmppAccount ?: return
        // put returns null only for a key not yet present, and the lock makes the test and the
        // insert one step.
        val isNew = synchronized(seen) { seen.put(sdkAccount, true) == null }
        if (isNew) onNewSdkAccount(account, sdkAccount)
    }

    fun shutdown() {
        accounts.detachStateObserver(stateObserver)
    }
}
