/*
 * Turns incoming SIP presence watcher subscriptions into buddy requests and sends the user's
 * answer back to the SDK. When a SIP account registers with its watcher setting on, a presence
 * handler is attached to that account's API. The handler stores each incoming subscription in a
 * pending map, keyed by account identifier and watcher URI, and raises a buddy request. When that
 * request is acknowledged, its entry is taken out of the map and the subscription is accepted or
 * rejected through the API it came from.
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPresenceApi
import com.counterpath.sdk.handler.SipPresenceHandler
import com.counterpath.sdk.pb.SipPresence.SipPresenceEvents
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.settings.EAccountSetting
import java.util.concurrent.ConcurrentHashMap

/**
 * The client side of presence watcher subscriptions: one per process, made on first use with the
 * SIP stack, the accounts and the buddy requests that incoming watcher subscriptions turn into.
 * The user's answer to such a request (accept, or block) goes back through the SIP presence API.
 */
class PresenceWatcherSubsClient private constructor(
    val sipStackManager: SipStackManager,
    val accounts: IAccounts,
    val buddyRequests: BuddyRequests,
) {
    /** The requests not answered yet, by account and watcher: the API and subscription to answer. */
    private val mPending = ConcurrentHashMap<Pair<String?, String>, Pair<SipPresenceApi, Int>>()

    /**
     * One handler object is shared by all accounts' APIs, so the `in api.handlers` check in the
     * state observer can stop it from being added twice.
     */
    private val mHandler = object : SipPresenceHandler {
        override fun onPresenceChanged(api: SipPresenceApi, evt: SipPresenceEvents.PresenceChangedEvent) {}

        // Drops the subscription when no SIP account owns this API. The watcher URI is stored
        // without its "sip:" prefix, and the acknowledge lookup must use that same form.
        override fun onIncomingSubscription(api: SipPresenceApi, evt: SipPresenceEvents.IncomingSubscriptionEvent) {
            val account = accounts.getAccounts(AccountsFilter.SIP).firstOrNull { sdkAccountOf(it) == api.account } ?: return
            val uri = evt.uri.removePrefix("sip:")
            // A repeated subscription from the same watcher on the same account replaces the
            // earlier entry, so only the latest subscription is answered.
            mPending[account.identifier to uri] = api to evt.subscription
            buddyRequests.addNewBuddyRequest(BuddyRequest(uri, null, account, BuddyRequest.EBuddyRequestType.Genband, true), true)
        }
    }

    private val mAcknowledgeObserver = object : BuddyRequests.IAcknowledgeSubscriptionRequest {
        override fun acknowledgeSubscriptionRequest(subscriptionRequest: BuddyRequest, response: BuddyRequest.EXmppResponseType) {
            // Removing the entry means only the first answer to a request reaches the SDK; later
            // or unknown acknowledgements return here.
            val (api, subscription) = mPending.remove(subscriptionRequest.account?.identifier to subscriptionRequest.uri) ?: return
            // Any response other than Accept, such as block, rejects the subscription.
            if (response == BuddyRequest.EXmppResponseType.Accept) api.acceptSubscriptionRequest(subscription)
            else api.rejectSubscriptionRequest(subscription)
        }
    }

    /** The presence API of a SIP account with the presence watcher on is listened to once it registers. */
    private val mAccountsStateObserver = object : IAccountsStateObserver {
        // Accounts without a SIP SDK account are skipped. The handler is only ever added here and
        // never removed.
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            val api = sdkAccountOf(account)?.let { SipPresenceApi.get(it) } ?: return
            if (state == ERegistrationState.Registered && account.getBool(EAccountSetting.GenbandAccEnablePresenceWatcher)
                && mHandler !in api.handlers) api.addHandler(mHandler)
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    /**
     * Keeping the acknowledge observer in a field holds a strong reference to it for as long as
     * this instance lives.
     */
    init {
        accounts.attachStateObserver(mAccountsStateObserver)
        buddyRequests.acknowledgeSubscriptionRequestObservable.attachWeakObserver(mAcknowledgeObserver)
    }

    /**
     * Null when the account has no SIP channel data or its SdkAccount entry is not a SipAccount.
     */
    private fun sdkAccountOf(account: Account): SipAccount? =
        account.getChannelData(ERegistrationChannel.Sip)?.get(ERegistrationChannelData.SdkAccount) as? SipAccount

    companion object {
        private var instance: PresenceWatcherSubsClient? = null

        /**
         * Synchronized, so only one instance is built. The first caller's arguments are kept and
         * later arguments are ignored.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(sipStackManager: SipStackManager, accounts: IAccounts, buddyRequests: BuddyRequests): PresenceWatcherSubsClient =
            instance ?: PresenceWatcherSubsClient(sipStackManager, accounts, buddyRequests).also { instance = it }
    }
}
