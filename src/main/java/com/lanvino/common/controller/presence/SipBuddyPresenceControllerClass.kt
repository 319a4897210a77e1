/*
 * mSubscriptions is the wanted state: each buddy key maps to the identifier of the account it is
 * watched from. sipSubscribe records the key even when that account has no presence API yet. A
 * later registration of the account replays every key recorded for it. presenceApiOf attaches the
 * one shared handler to each SipPresenceApi at most once. Events from any of those APIs become
 * BuddyPresence updates for the observers. shutdown detaches only the registration observer.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.getXmppUIPresenceStatusFromSDKCannedStatus
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPresenceApi
import com.counterpath.sdk.handler.SipPresenceHandler
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Watches the presence of SIP buddies through the SDK presence API of the registered SIP account
 * of each buddy's server (the account's domain), and reports what the far ends publish. The
 * wanted subscriptions are kept, and made again when an account registers.
 */
class SipBuddyPresenceController(
    private val accounts: IAccounts,
    private val settings: ISettingsReader<ESetting>
) {
    interface IObserver {
        fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = mObservable

    /** The wanted subscriptions: the buddy's key and the account it is watched from. */
    private val mSubscriptions = ConcurrentHashMap<SipChatParticipantKey, String>()

    /**
     * Records which APIs already carry mHandler. Weak keys let an API drop out once nothing else
     * holds it. Access is synchronized because WeakHashMap is not thread-safe.
     */
    private val mHandledApis = WeakHashMap<SipPresenceApi, Boolean>()

    /**
     * An event whose uri does not parse to a participant key is dropped. The SDK canned status is
     * mapped to a UI status with the settings.
     */
    private val mHandler = SipPresenceHandler { _, evt ->
        val key = SipChatParticipantKey.tryCreateFromString(evt.uri) ?: return@SipPresenceHandler
        val status = getXmppUIPresenceStatusFromSDKCannedStatus(settings, evt.status)
        Log.d(TAG, "Presence of $key: $status")
        val presence = BuddyPresence(status, evt.note)
        mObservable.notifyObservers { it.onRemoteSipEndPresenceChanged(key, presence) }
    }

    private val mAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (state == ERegistrationState.Registered && AccountsFilter.SIP.pass(account)) {
                // filterValues builds a new map, so sipSubscribe rewriting mSubscriptions inside
                // the loop does not change the keys being walked.
                mSubscriptions.filterValues { it == account.identifier }.keys.forEach { sipSubscribe(account, it) }
            }
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        accounts.attachStateObserver(mAccountsStateObserver)
    }

    private fun presenceApiOf(account: Account): SipPresenceApi? {
        // Null when the account has no SIP channel data or its SdkAccount is not a SipAccount.
        val sipAccount = account.getChannelData(ERegistrationChannel.Sip)?.get(ERegistrationChannelData.SdkAccount) as? SipAccount
            ?: return null
        val api = SipPresenceApi.get(sipAccount)
        synchronized(mHandledApis) {
            // put returns null only the first time an API is seen, so addHandler runs once per API
            // instance.
            if (mHandledApis.put(api, true) == null) api.addHandler(mHandler)
        }
        return api
    }

    /**
     * The first active SIP account whose Domain setting parses to the same Server. Null when none
     * matches, including when the domain does not parse.
     */
    private fun accountForServer(server: Server): Account? =
        accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
            .firstOrNull { Server.tryCreateFromString(it.getStr(EAccountSetting.Domain)) == server }

    /** Watches the buddy from the account; false when the account has no SIP presence API yet. */
    fun sipSubscribe(account: Account, key: SipChatParticipantKey): Boolean {
        // Recorded before the API check, so a false return still leaves the key to be replayed
        // when this account registers. A second call for the same key replaces the account.
        mSubscriptions[key] = account.identifier
        val api = presenceApiOf(account) ?: return false
        api.subscribe(key.formattedAsEmailAddress)
        return true
    }

    fun sipUnsubscribe(account: Account, key: SipChatParticipantKey) {
        // If the account has no presence API, only the record is removed.
        mSubscriptions.remove(key)
        presenceApiOf(account)?.unsubscribe(key.formattedAsEmailAddress)
    }

    /** Watches exactly these buddies, each from the registered account of its server. */
    fun updateSipSubscriptions(keys: Set<SipChatParticipantKey>) {
        (mSubscriptions.keys - keys).forEach(::cancelAllSipSubscriptions)
        // A key whose server matches no active SIP account is neither subscribed nor recorded.
        keys.forEach { key ->
            accountForServer(key.server)?.let { sipSubscribe(it, key) }
        }
    }

    /** Stops watching the buddy on every account. */
    fun cancelAllSipSubscriptions(key: SipChatParticipantKey) {
        // The unsubscribe goes through every SIP account, not only the one recorded for the key.
        // Accounts without a presence API are skipped.
        mSubscriptions.remove(key)
        accounts.getAccounts(AccountsFilter.SIP).forEach { presenceApiOf(it)?.unsubscribe(key.formattedAsEmailAddress) }
    }

    /** Stops watching all buddies. */
    fun cancelAllSipSubscriptions() {
        // Works on a copy of the keys, because each call removes its key from mSubscriptions.
        mSubscriptions.keys.toList().forEach(::cancelAllSipSubscriptions)
    }

    fun shutdown() {
        // Recorded subscriptions and the handlers on the APIs stay as they are. Only registration
        // replays stop.
        accounts.detachStateObserver(mAccountsStateObserver)
    }

    companion object {
        private const val TAG = "SipBuddyPresenceController"
    }
}
