/*
 * Turns sync tasks into remote sync server requests and folds the server's answers back into local
 * storage. Every task, every answer callback and the final dispose run on one single-thread
 * scheduler, and the connection map and each connection's collections are touched only there. A
 * task looks up its conversation, gets a per-account Connection (created on first use and rebuilt
 * when the server URL changes) and sends through it. A connection holds requests back until it
 * reports Connected. initStorage must be called before the first task, and nothing is sent until
 * the SIP stack has delivered the sync API.
 */
package com.lanvino.common.controller.im.remotestorage

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.counterpath.sdk.pb.WebSocketSettings
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.EAccountSetting
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.createSyncXmppConversationId
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.createXmppSyncAccount
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.mapImToXmppSyncItem
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.mapXmppSyncItemToIM
import com.lanvino.common.controller.im.remotestorage.xmppsync.converters.parseExternalId
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncHandler
import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.CrashInDebug
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/**
 * Keeps the XMPP and SMS API conversations in step with the remote sync server of their account,
 * while the RemoteSync feature and the account's RemoteSyncEnabled are on: sent and received
 * messages are stored there, read and deleted marks follow, and fetching an XMPP conversation's
 * messages loads the ones stored there that this device lacks. An SMS API account sends its
 * messages so: the server texts a stored outgoing message, which then counts as sent.
 */
class ImSyncModule(private val settings: Settings, private val accounts: IAccounts) : SyncModule {
    /**
     * One worker thread runs tasks in the order execute received them, so two tasks for the same
     * account are sent in that order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val scheduler = Schedulers.from(executor)
    private val disposable = CompositeDisposable()
    private val connections = HashMap<String, Connection>()
    /**
     * Until initStorage replaces it, any task that reaches storage throws; execute catches the
     * exception and reports it, so that task is lost, not retried.
     */
    private var storage: () -> ImLocalStorage = { throw IllegalStateException("No storage") }
    /**
     * Written once from the SIP stack subscription and read on the worker thread; while it is
     * null, connection returns null and tasks are skipped.
     */
    @Volatile
    private var syncApi: SipRemoteSyncApi? = null

    /**
     * take(1) binds the API to the first SIP stack instance only; a later instance does not
     * replace it.
     */
    init {
        disposable += SipStackManagerInstanceObservable.getObservable().take(1)
            .subscribe({ syncApi = SipRemoteSyncApi.get(it.sipPhone) }) { CrashInDebug.with(TAG, it) }
    }

    override fun initStorage(storage: () -> ImLocalStorage) {
        this.storage = storage
    }

    override fun execute(task: SyncTask) {
        scheduler.scheduleDirect {
            // An exception ends only the current task; the worker thread goes on with the queue.
            try {
                run(task)
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }
        }
    }

    private fun run(task: SyncTask) {
        when (task) {
            is AddImItem -> {
                val con = storage().getConversationById(task.im.conversationId) ?: return
                val connection = connection(con)
                // There is no connection when the feature is off, when sync is disabled or has no
                // server for the account, or when the sync API is not ready yet, and a pending SMS
                // API message is then marked failed.
                if (connection == null) {
                    // an SMS API message has no other way out
                    if (con.kind == ImConversationData.Kind.SmsApi && task.im.status == InstantMessageData.STATUS_OUT_PENDING) {
                        task.im.status = InstantMessageData.STATUS_OUT_SEND_FAILED
                        storage().updateMessageSynchronously(task.im)
                    }
                    return
                }
                // XMPP messages go through the shared converter with a per-conversation sync
                // account; SMS API items are built here under the connection's own account.
                val item = if (con.isXmpp) task.im.mapImToXmppSyncItem(con) else task.im.toSmsApiSyncItem(con, connection.syncAccount)
                // The server's answer comes back through onSyncItemsComplete, and stored records
                // the server ID from it.
                connection.send(Request { it.SyncItems(listOf(item)) })
            }
            is FetchMoreMessages -> if (task.conversation.isXmpp) connection(task.conversation)?.fetch(task.conversation)
            is UpdateImsAsSeen -> mark(task.items, read = true, delete = false)
            is RemoveImItems -> mark(task.items, read = true, delete = true)
            is UpdateConAsSeen -> markConversation(task.conversation, read = true, delete = false)
            is RemoveConItem -> markConversation(task.conversation, read = true, delete = true)
        }
    }

    private fun mark(items: List<InstantMessageData>, read: Boolean, delete: Boolean) {
        // Only messages already synced are marked, with one request per conversation; for example,
        // five read messages spread over two conversations give two requests.
        items.filter { it.isAlreadySynced }.groupBy { it.conversationId }.forEach { (id, ims) ->
            val con = storage().getConversationById(id) ?: return@forEach
            val connection = connection(con) ?: return@forEach
            connection.send(UpdateItemsRequest(listOf(connection.syncAccount(con)), listOf(IM_ITEM_TYPE),
                listOfNotNull(connection.conversationId(con)), ims.map { it.serverId }, read, delete))
        }
    }

    private fun markConversation(con: ImConversationData, read: Boolean, delete: Boolean) {
        val connection = connection(con) ?: return
        // If no conversation ID can be made, nothing is sent.
        val conversationId = connection.conversationId(con) ?: return
        // Unlike mark, this request names the conversation and lists no server IDs.
        connection.send(UpdateItemsRequest(listOf(connection.syncAccount(con)), listOf(IM_ITEM_TYPE),
            listOf(conversationId), emptyList(), read, delete))
    }

    /** An SMS API message as a sync item of the account's number, to or from the conversation's number. */
    private fun InstantMessageData.toSmsApiSyncItem(con: ImConversationData, syncAccount: String): RemoteSyncItem {
        val number = smsApiNumber(con)
        return RemoteSyncItem().also {
            it.account = syncAccount
            it.itemType = IM_ITEM_TYPE
            it.uniqueID = uniqueID
            it.clientID = uniqueID
            // For account A and number tel:123 the conversation ID is "A:tel:123"; from and to
            // swap with direction, so the account string is on this user's side.
            it.conversationID = "$syncAccount:$number"
            it.from = if (isIncoming) number else syncAccount
            it.to = if (isIncoming) syncAccount else number
            it.state = if (isIncoming) 1 else 0
            it.source = if (isIncoming) 0 else 1
            it.content = message
            it.contentType = "text/plain"
            it.clientTimestamp = time
            it.itemDeleted = deleted
            it.itemRead = isRead
        }
    }

    /**
     * Keeps the remote address up to its '@' and prefixes "tel:"; for example, "123@host" gives
     * "tel:123".
     */
    private fun smsApiNumber(con: ImConversationData) =
        "tel:" + BuddyKeyUtils.getImAdressFromNewBuddyKey(con.remoteKey)?.substringBefore('@')

    /** The connection of the conversation's account; null when that account does not sync. */
    private fun connection(con: ImConversationData): Connection? {
        val type = when (con.kind) {
            ImConversationData.Kind.Xmpp -> EAccountType.Xmpp
            ImConversationData.Kind.SmsApi -> EAccountType.SmsApi
            else -> return null
        }
        // The flag is read on every call, so turning it off stops new requests at once while
        // existing connections stay open.
        if (!settings.getBool(ESetting.FeatureRemoteSync)) return null
        val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(con.accountId, type)) ?: return null
        val url = account.getStr(EAccountSetting.RemoteSyncServer)
        if (!account.getBool(EAccountSetting.RemoteSyncEnabled) || url.isEmpty()) return null
        val api = syncApi ?: return null
        // One connection per account type and account ID, for example "Xmpp:user@domain".
        val key = "${type.name}:${con.accountId}"
        val existing = connections[key]
        // With the same URL, the open connection and its queued requests are kept; with a changed
        // URL, the old connection is disposed together with its queue and pending fetches, and a
        // new connection is made.
        if (existing != null && existing.connection.isSameUrl(url)) return existing
        existing?.dispose()
        return Connection(api, account, url).also { connections[key] = it }
    }

    fun dispose() {
        disposable.clear()
        // Connections are disposed on the worker thread after the tasks already queued, and then
        // the thread is stopped.
        scheduler.scheduleDirect {
            connections.values.forEach { it.dispose() }
            connections.clear()
            executor.shutdown()
        }
    }

    /** One account's connection; requests wait until it is connected. Used on the module's thread. */
    private inner class Connection(api: SipRemoteSyncApi, account: Account, url: String) {
        /**
         * Requests made while not connected, run in order on the next Connected state.
         */
        private val waiting = ArrayList<() -> Unit>()
        /**
         * Maps a fetch's request ID to its conversation so that the answer can be matched; an
         * entry is removed when its answer arrives.
         */
        private val fetches = HashMap<Long, ImConversationData>()
        private var connected = false
        private val handler = object : SyncHandler(scheduler) {
            override fun onSyncItemsComplete(sync: SipRemoteSync, evt: RemoteSyncEvents.SyncItemsCompleteEvent) {
                // Posted back to the worker thread, so storage writes and the fetches map are used
                // only there.
                scheduler.scheduleDirect { stored(evt.itemsList) }
            }

            override fun onFetchRangeComplete(sync: SipRemoteSync, evt: RemoteSyncEvents.FetchRangeCompleteEvent) {
                scheduler.scheduleDirect { fetched(evt) }
            }
        }
        val connection = RemoteSyncConnection(api, handler)
        val syncAccount = SyncAccount(account.data).account

        init {
            val webSocket = WebSocketSettings().apply {
                webSocketURL = url
                // JSON payload logging follows MaxLogging as it stands when the connection is
                // built.
                logJSONPayload = settings.getBool(ESetting.MaxLogging)
            }
            val device = Remotesync.ClientDeviceInfo().apply { clientDevicePlatform = "Android" }
            connection.configure(RemoteSyncConnection.Settings(webSocket, device,
                account.getStr(EAccountSetting.RemoteSyncPassword), listOf(SyncAccount(account.data))))
            disposable += handler.connection.subscribe({
                // Any state other than Connected makes later requests wait again, for example
                // during a reconnect.
                connected = it.currentState == ERemoteSyncState.Connected
                if (connected) {
                    waiting.forEach { request -> request() }
                    waiting.clear()
                }
            }) { CrashInDebug.with(TAG, it) }
            connection.connect()
        }

        fun send(request: SyncRequest) = whenConnected { connection.send(request) }

        /**
         * XMPP conversations sync under an account derived from the conversation; SMS API
         * conversations use this connection's account.
         */
        fun syncAccount(con: ImConversationData) = if (con.isXmpp) createXmppSyncAccount(con) else syncAccount

        fun conversationId(con: ImConversationData) =
            if (con.isXmpp) createSyncXmppConversationId(con) else "$syncAccount:${smsApiNumber(con)}"

        /** Asks for the conversation account's message items (from the first revision); the answer adds those missing here. */
        fun fetch(con: ImConversationData) = whenConnected {
            val account = createXmppSyncAccount(con)
            // send returns the request ID that the FetchRangeComplete answer carries back.
            fetches[connection.send(Request { it.FetchRangeRevision(0, 0, listOf(IM_ITEM_TYPE), account, 0) })] = con
        }

        private fun whenConnected(request: () -> Unit) {
            if (connected) request() else waiting.add(request)
        }

        /** The server IDs of the stored messages, so their marks can follow; the SMS API's are sent. */
        private fun stored(updates: List<Remotesync.RemoteSyncItemUpdate>) {
            val local = storage()
            updates.forEach { update ->
                val im = local.getMessageByExternalId(update.parseExternalId()) ?: return@forEach
                // The server ID is what mark later sends to name this message.
                im.serverId = update.serverID
                if (im.status == InstantMessageData.STATUS_OUT_PENDING
                    && local.getConversationById(im.conversationId)?.kind == ImConversationData.Kind.SmsApi) {
                    im.status = InstantMessageData.STATUS_OUT_SENT
                }
                local.updateMessageSynchronously(im)
            }
        }

        private fun fetched(evt: RemoteSyncEvents.FetchRangeCompleteEvent) {
            // An answer that matches no pending fetch is ignored.
            val con = fetches.remove(evt.requestID) ?: return
            val conversationId = createSyncXmppConversationId(con)
            val local = storage()
            // Items of another type or conversation are skipped, items the converter cannot map
            // are dropped, and items already stored under their external ID or server ID are not
            // added again.
            val missing = evt.itemsList
                .filter { it.itemType == IM_ITEM_TYPE && it.conversationID == conversationId }
                .mapNotNull { runCatching { it.mapXmppSyncItemToIM(handler.timestampDelta) }.getOrNull() }
                .filter { local.getMessageByExternalId(it.externalId) == null && local.getMessageByServerId(it.serverId) == null }
            // The server's conversation ID is not the local key, so each new message gets the
            // local conversation's id.
            missing.forEach { it.conversationId = con.id }
            // Added in one batch; an answer with nothing new writes nothing.
            if (missing.isNotEmpty()) local.addMessages(missing)
        }

        fun dispose() = connection.dispose()
    }

    /**
     * Wraps one SDK call; the Long it returns is the request ID.
     */
    private class Request(val call: (SipRemoteSync) -> Long) : SyncRequest() {
        override fun send(sipSync: SipRemoteSync): Long = call(sipSync)
    }

    private companion object {
        const val TAG = "ImSyncModule"
        /**
         * The item type set on outgoing items and required of fetched ones.
         */
        const val IM_ITEM_TYPE = 0
    }
}
