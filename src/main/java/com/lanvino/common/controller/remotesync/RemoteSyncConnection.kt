/*
 * Wraps one SipRemoteSync instance created from the API with the given handler, and keeps a local
 * account list that is mirrored to it. addAccounts and removeAccount resend the full list through
 * setAccounts. configure sends the accounts inside new settings and remembers those settings for
 * isSameUrl. Shutdown takes two steps: dispose disconnects, and the handler is released later,
 * when the state callback arrives through the watcher registered in init.
 */
package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings

class RemoteSyncConnection<H : SyncHandler>(private val sipRemoteSyncApi: SipRemoteSyncApi, val handler: H) : ConnectionStateWatcher {
    private val accountsInternal: MutableList<SyncAccount> = mutableListOf()
    private val sipSync: SipRemoteSync
    private var disposing = false
    private var settingsInternal = Remotesync.RemoteSyncSettings()
    /**
     * This is the same list object as accountsInternal, exposed read-only, so it reflects every
     * later change.
     */
    val accounts: List<SyncAccount> = accountsInternal
    val historyBitsHelper: CallHistoryBitsHelper

    init {
        // sipSync must be assigned before historyBitsHelper is built from it. Attaching this as
        // watcher is what makes connectionStateUpdate run.
        sipSync = sipRemoteSyncApi.Create(handler)
        handler.attach(connectionStateWatcher = this)
        historyBitsHelper = CallHistoryBitsHelper(sipSync)
    }

    fun connect(): Long {
        return sipSync.Connect()
    }

    fun disconnect(): Long {
        return sipSync.Disconnect()
    }

    fun addAccounts(accounts: List<SyncAccount>) {
        // No duplicate check is done: an account already present is added again and resent.
        accountsInternal.addAll(accounts)
        sipSync.setAccounts(accountsInternal.map { it.account })
    }

    /**
     * Each existing account string starts a one-element list, and each requested account that
     * matches appends to it. For example, existing [sip:a, sip:b] with request [sip:b, sip:c]
     * gives a:[a] and b:[b,b], so only sip:a remains. sip:c is ignored, and insertion order is
     * kept.
     */
    fun removeAccount(accounts: List<SyncAccount>) {
        val existedAccounts: MutableMap<String, MutableList<SyncAccount>> = mutableMapOf()
        accountsInternal.forEach {
            existedAccounts[it.account] = mutableListOf(it)
        }
        accounts.forEach {
            if (existedAccounts.containsKey(it.account)) {
                existedAccounts[it.account]?.add(it)
            }
        }

        // an entry that got a second element was asked to be removed
        val remainingAccounts: MutableMap<String, MutableList<SyncAccount>> = mutableMapOf()
        existedAccounts.forEach {
            if (it.value.count() < 2) {
                remainingAccounts[it.key] = it.value
            }
        }

        accountsInternal.clear()
        accountsInternal.addAll(remainingAccounts.values.flatten())
        sipSync.setAccounts(accountsInternal.map { it.account })
    }

    /**
     * Replaces the local accounts instead of merging them. They reach sipSync through the
     * settings' accounts field, not through setAccounts.
     */
    fun configure(settings: Settings) {
        val newSettings = Remotesync.RemoteSyncSettings()
        newSettings.webSocketSettings = settings.webSocketSettings
        newSettings.accounts = settings.accounts.map { it.account }
        newSettings.clientDeviceInfo = settings.deviceInfo
        newSettings.password = settings.password
        sipSync.ConfigureSettings(newSettings)
        settingsInternal = newSettings

        accountsInternal.clear()
        accountsInternal.addAll(settings.accounts)
    }

    /**
     * Before configure runs, this compares against a default-constructed settings object.
     */
    fun isSameUrl(url: String): Boolean {
        return url == settingsInternal.webSocketSettings.webSocketURL
    }

    /**
     * The handler is not released here. That happens in connectionStateUpdate once the disconnect
     * is reported.
     */
    fun dispose() {
        disposing = true
        sipSync.Disconnect()
    }

    fun send(request: SyncRequest): Long {
        return request.send(sipSync)
    }

    override fun connectionStateUpdate(event: Remotesync.RemoteSyncEvents.ConnectionStateEvent) {
        // once disposing, release the handler when the connection reaches state 0 or 3
        if (disposing && (event.currentState == 0 || event.currentState == 3)) {
            sipRemoteSyncApi.removeHandler(handler)
            handler.detach()
        }
    }

    /**
     * The accounts are sent to the SDK as strings, but kept locally as SyncAccount objects.
     */
    data class Settings(
            val webSocketSettings: WebSocketSettings,
            val deviceInfo: Remotesync.ClientDeviceInfo,
            val password: String,
            val accounts: List<SyncAccount>
    )
}
