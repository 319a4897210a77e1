package com.lanvino.common.sdkwrapper

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.BuddyRequests

/**
 * The client side of presence watcher subscriptions: one per process, made on first use with the
 * SIP stack, the accounts and the buddy requests that incoming watcher subscriptions turn into.
 */
class PresenceWatcherSubsClient private constructor(
    val sipStackManager: SipStackManager,
    val accounts: IAccounts,
    val buddyRequests: BuddyRequests,
) {
    companion object {
        private var instance: PresenceWatcherSubsClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(sipStackManager: SipStackManager, accounts: IAccounts, buddyRequests: BuddyRequests): PresenceWatcherSubsClient =
            instance ?: PresenceWatcherSubsClient(sipStackManager, accounts, buddyRequests).also { instance = it }
    }
}
