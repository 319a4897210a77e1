/*
 * Keeps the local call-log tables in step with a remote sync server over a RemoteSyncConnection.
 * Local changes go out two ways: public add/remove/markAsSeen calls send a request at once and
 * record it in the sync table, and rows still waiting there are resent in batches after each full
 * fetch round. Server events come back through the handler's streams. The init block subscribes to
 * them and writes the results into the call-log and sync tables. The sync table's requestId ties a
 * sent request to its completion or error event, and requestId 0 marks a row that is not in
 * flight.
 */
package com.lanvino.common.controller.calllog.remote

import android.content.Context
import android.database.sqlite.SQLiteConstraintException

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Built with the SDK sync API, the account list and the app visibility stream, which are used only
 * while constructing. The settings, DAOs, hard-delete helper and context are kept for the public
 * methods and stream handlers.
 */
internal class Module(
    syncApi: SipRemoteSyncApi,
    accounts: IAccounts,
    bacForObs: BackgroundOrForegroundObservable,
    private val settings: Settings,
    private val baseDao: CallLogBaseDao,
    private val hardDelete: HardDelete,
    private val syncDao: SyncDao,
    private val context: Context
) {
    /**
     * Must stay declared above handler, because getDeviceInfo() runs while handler is being
     * initialised and logs with TAG if the device id cannot be read.
     */
    private val TAG = "CallLogRemoteStorage-Module"
    /**
     * Backed by one thread, so any work the handler schedules on it runs one task at a time, in
     * submission order.
     */
    private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    private val handler = CallLogSyncHandler(settings, getDeviceInfo().clientDeviceHash, scheduler)
    private val connection: RemoteSyncConnection<CallLogSyncHandler> = RemoteSyncConnection(syncApi, handler)
    private val disposable = CompositeDisposable()

    /**
     * A BehaviorSubject replays the latest connection state to each new subscriber.
     */
    private val stateSub = BehaviorSubject.create<ERemoteSyncState>()
    /**
     * Serialized so that state pushes from different threads reach subscribers one at a time;
     * hide() stops callers from casting back to the subject and pushing states themselves.
     */
    val state = stateSub.toSerialized().hide()

    init {
        Log.d(TAG, "Creating call log remote storage inner module")
        // Only permanent SIP accounts take part in sync. Their list is mutable so that the shared
        // conference account can be appended.
        val iAccounts = accounts
            .getAccounts { it.type == EAccountType.Sip && !it.isTemporary }
            .map { account ->
                SyncAccount(account.data)
            }.toMutableList()
        // The conference account is synced only when both collaboration settings are on.
        if (settings.getBool(ESetting.CollaborationEnabled) && settings.getBool(ESetting.FeatureCollaboration)) {
            iAccounts.add(SyncAccount(EAccountType.Sip, "sip:conference@vccs"))
        }

        val webSocketSettings = getWebSocSettings()
        val deviceInfo = getDeviceInfo()
        val connectionSettings = RemoteSyncConnection.Settings(
            webSocketSettings,
            deviceInfo,
            settings.getStr(ESetting.CallHistoryStrettoSyncPassword),
            iAccounts
        )
        connection.configure(connectionSettings)

        // Server-pushed deletions, single or batched, remove the local rows by server id.
        disposable += deleteUpdates(connection)
            .subscribe(hardDelete::deleteByServerId) {
                CrashInDebug.with(TAG, "NotificationUpdate: Delete update handler", it)
            }

        // Pushed "seen" states clear the unread flag on the matching local row; update reports how
        // many rows changed.
        disposable += seenUpdates(connection, baseDao)
            .flatMapSingle {
                it.unread = false
                baseDao.update(it)
            }
            .subscribe({ Log.d(TAG, "NotificationUpdate: Seen update handler. Items updated $it") }) {
                CrashInDebug.with(TAG, "NotificationUpdate: Seen update handler", it)
            }

        // A pushed item is inserted when no local row has its server id, or when the matching
        // local row is flagged deleted.
        disposable += newItemUpdates(connection, baseDao)
            .flatMapSingle {
                return@flatMapSingle baseDao.put(it)
            }
            .subscribe({ Log.d(TAG, "NewItemsUpdates: item inserted id: $it") }) {
                CrashInDebug.with(TAG, "NotificationUpdate: New item handler")
            }

        // A pushed item whose server id already exists locally overwrites that row, because
        // onMultipleClientsSyncedUpdate copies the local row id onto it.
        disposable += onMultipleClientsSyncedUpdate(connection, baseDao)
            .flatMapSingle {
                baseDao.update(it)
            }
            .subscribe({ Log.d(TAG, "NotificationUpdate: Already synced item updated count: $it") }) {
                CrashInDebug.with(TAG, "NotificationUpdate: Already synced item update")
            }

        // When the server says an uploaded item already existed, the local copy is handled by
        // handlePreexistingItems. The log shows its server id.
        disposable += handlePreexistingItems(connection.handler.syncItemCompleted)
            .subscribe({
                Log.d(
                    TAG,
                    "SyncItemsCompleteEvent: Handling preexisting item. Deleted locally created item with server id: $it"
                )
            }) {
                CrashInDebug.with(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Error occurred.", it)
            }

        // After a successful upload, the local row receives its server id, and the pending
        // SYNC_ITEM sync row for that call log is removed so it is not resent in the next batch.
        disposable += handleSyncItemUpdate(connection.handler.syncItemCompleted)
            .map {
                syncDao.deleteBy(it.id, Action.SYNC_ITEM)
                it
            }
            .subscribe({ itemAdded ->
                Log.d(
                    TAG,
                    "SyncItemsCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${itemAdded.serverId}"
                )
            }) {
                CrashInDebug.with(TAG, "SyncItemsCompleteEvent: Handling sync item update. Error occurred.", it)
            }

        disposable += handleItemDeleted(connection.handler.syncItemCompleted)
            .subscribe({ Log.d(TAG, "SyncItemsCompleteEvent: Handling item deleted. Item deleted with server id : $it") }) {
                CrashInDebug.with(TAG, "SyncItemsCompleteEvent: Handling item deleted. Error!", it)
            }

        // After each fetch round, local rows the server reports as read are marked read.
        disposable += filterAndMergeRemoteUpdate(connection.handler.fetchRangeCompleted)
            .flatMapSingle {
                baseDao.update(it)
            }
            .subscribe(
                { Log.d(TAG, "FetchRangeComplete: Handle not deleted items merge process. Update count: $it.") }) {
                CrashInDebug.with(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it)
            }

        // Fetched items are passed through filterExisting, and every list it emits is inserted in
        // one put call.
        disposable += filterNewItems(connection.handler.fetchRangeCompleted)
            .flatMapSingle {
                baseDao.put(it)
            }.subscribe({ Log.d(TAG, "FetchRangeCompleted.filterNewItems: items inserted count: ${it.size}") }) {
                CrashInDebug.with(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it)
            }

        // Server ids that the fetch round reports as deleted are hard-deleted locally.
        disposable += handleDeletedItems(connection.handler.fetchRangeCompleted)
            .subscribe({ Log.d(TAG, "FetchRangeComplete: Handle deleted items. Items deleted: $it") }) {
                CrashInDebug.with(TAG, "FetchRangeComplete: Handle deleted items. Error!", it)
            }

        disposable += handleItemDeleted(connection.handler.updateItemCompleted)
            .subscribe({ Log.d(TAG, "UpdateItemCompleteEvent: Handling item deleted. Item deleted with server id : $it") }) {
                CrashInDebug.with(TAG, "UpdateItemCompleteEvent: Handling item deleted. Error!", it)
            }

        // A single-item update with a non-zero request id removes the pending MARK_AS_SEEN row for
        // the call log that has the returned server id. Server ids with no local row emit nothing.
        disposable += connection.handler.updateItemCompleted
            .filter { it.requestId != 0L }
            .flatMapMaybe {
                return@flatMapMaybe baseDao.getByServerId(it.serverId, settings.owner)
            }
            .subscribe({
                syncDao.deleteBy(it.id, Action.MARK_AS_SEEN)
                Log.d(
                    TAG,
                    "UpdateItemCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${it.serverId}"
                )
            }) {
                CrashInDebug.with(TAG, "UpdateItemCompleteEvent: Handling sync item update. Error occurred.", it)
            }

        // A batch read-only update succeeded, so every sync row sent under that request id is
        // dropped.
        disposable += connection.handler.updateItemsCompleted
            .filter { it.read && !it.delete }
            .subscribe({
                syncDao.deleteByReqeustId(it.requestId)
            }) {
                CrashInDebug.with(TAG, "UpdateItemsCompleteEvent: Handling read items update. Error occurred.", it)
            }

        // A batch delete succeeded, so the sync rows are dropped and the local call logs with the
        // returned server ids are hard-deleted.
        disposable += connection.handler.updateItemsCompleted
            .filter { it.delete && it.serverIds.isNotEmpty() }
            .subscribe({
                syncDao.deleteByReqeustId(it.requestId)
                hardDelete.deleteByServerIds(it.serverIds)
            }) {
                CrashInDebug.with(TAG, "UpdateItemsCompleteEvent: Handling delete items update. Error occurred.", it)
            }

        // On a request error, the sync rows sent under that id get requestId 0 again. The up-sync
        // streams below pick up only rows with requestId 0, so these rows are resent after the
        // next full fetch round.
        disposable += connection.handler.error
            .flatMapSingle {
                syncDao.getByRequestId(it.requestId)
            }.map { requests ->
                requests.forEach { request ->
                    request.requestId = 0L
                }
                return@map requests
            }
            .subscribe({
                syncDao.update(it)
            }) {
                CrashInDebug.with(TAG, "Error handling stream", it)
            }

        // Forwards every connection state change to the public state stream.
        disposable += handler.connection
            .subscribe({ connectionUpdate ->
                stateSub.onNext(connectionUpdate.currentState)
            }, {
                CrashInDebug.with(TAG, "Conneciton state stream", it)
            })

        // Each time the web socket connects, one FetchRangeRevisionRequest is sent per sync
        // account. Their FetchRangeComplete answers drive the buffered streams below.
        disposable += connection.handler.connection
            .filter { it.currentState == ERemoteSyncState.WebSocketConnected }
            .flatMapIterable { connection.accounts }
            .map { account ->
                FetchRangeRevisionRequest(account)
            }
            .subscribe({
                connection.send(it)
            }, {
                CrashInDebug.with(TAG, "Connection stream", it)
            })

        // buffer(n) emits once every n fetch completions, where n is the account count read at
        // subscription. With two SIP accounts and the conference account, n is 3, so three
        // completions trigger one pass. Each pass uploads all owner rows with action SYNC_ITEM and
        // requestId 0 in one SyncItemsRequest.
        disposable += connection.handler.fetchRangeCompleted
            .buffer(connection.accounts.size)
            .flatMapSingle {
                val owner = settings.owner
                return@flatMapSingle syncDao.getAllJoinedItemsBy(owner)
            }.map { items ->
                items
                    .asSequence()
                    .filter {
                        it.item.requestId == 0L && it.item.action == Action.SYNC_ITEM
                    }.toList()
            }
            .filter { it.isNotEmpty() }
            .map { items ->
                val syncItems = items.map {
                    it.callLog.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta)
                }
                // The id returned by send is stamped on each uploaded sync row, so later
                // completion and error events can find them.
                val requestId = connection.send(SyncItemsRequest(syncItems))
                val entities = items.map { it.item }
                return@map Pair(requestId, entities)
            }.subscribe({ (requestId, entities) ->
                entities.forEach { it.requestId = requestId }
                syncDao.update(entities)
            }) {
                CrashInDebug.with(TAG, "Up sync stream", it)
            }

        // Same round trigger. Unsent DELETE_ITEM rows are sent together as one update marked
        // deleted and not read.
        disposable += connection.handler.fetchRangeCompleted
            .buffer(connection.accounts.size)
            .flatMapSingle {
                val owner = settings.owner
                return@flatMapSingle syncDao.getAllJoinedItemsBy(owner)
            }.map { items ->
                items
                    .asSequence()
                    .filter {
                        it.item.requestId == 0L && it.item.action == Action.DELETE_ITEM
                    }.toList()
            }.filter { it.isNotEmpty() }
            .subscribe({ items ->
                val callLogs = mutableListOf<CallLogEntity>()
                val requests = mutableListOf<SyncEntity>()
                items.forEach { req ->
                    callLogs.add(req.callLog)
                    requests.add(req.item)
                }

                val requestId = connection.send(createUpdateItemsRequest(callLogs, read = false, delete = true))
                requests.forEach { it.requestId = requestId }
                syncDao.update(requests)
            }) {
                CrashInDebug.with(TAG, "Up sync stream", it)
            }

        // Same round trigger. Unsent MARK_AS_SEEN rows are sent together as one update marked read
        // and not deleted.
        disposable += connection.handler.fetchRangeCompleted
            .buffer(connection.accounts.size)
            .flatMapSingle {
                val owner = settings.owner
                return@flatMapSingle syncDao.getAllJoinedItemsBy(owner)
            }.map { items ->
                items
                    .asSequence()
                    .filter {
                        it.item.requestId == 0L && it.item.action == Action.MARK_AS_SEEN
                    }.toList()
            }.subscribe({ items ->
                val callLogs = mutableListOf<CallLogEntity>()
                val requests = mutableListOf<SyncEntity>()
                items.forEach { req ->
                    callLogs.add(req.callLog)
                    requests.add(req.item)
                }

                val requestId = connection.send(createUpdateItemsRequest(callLogs, read = true, delete = false))
                requests.forEach { it.requestId = requestId }
                syncDao.update(requests)
            }) {
                CrashInDebug.with(TAG, "Up sync stream", it)
            }


        // Coming to the foreground reconnects at once.
        disposable += bacForObs.observable
            .filter { it == BackgroundOrForegroundState.Foreground }
            .subscribe({
                Log.d(TAG, "Calling connect on remote sync connection app is in foreground")
                connection.connect()
            }, {
                CrashInDebug.with(TAG, "Error occurred on back/foreground stream", it)
            })

        // Debounce means only a visibility state held for five seconds gets through. Background
        // followed by foreground after 3 seconds emits just Foreground, which the filter drops, so
        // the connection stays up.
        disposable += bacForObs.observable
            .debounce(5, TimeUnit.SECONDS, Schedulers.computation())
            .filter { it == BackgroundOrForegroundState.Background }
            .subscribe({
                Log.d(TAG, "Calling disconnect on sync connection as app is in background more than 5 seconds")
                connection.disconnect()
            }, {
                CrashInDebug.with(TAG, "Error occurred on back/foreground stream", it)
            })

        // The first connect comes after all subscriptions are in place, so the streams are already
        // listening when events start.
        connection.connect()
    }


    /**
     * The socket URL and payload logging both come from settings. The logging flag follows the
     * MaxLogging setting.
     */
    private fun getWebSocSettings(): WebSocketSettings {
        return WebSocketSettings().apply {
            webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
            logJSONPayload = settings.getBool(ESetting.MaxLogging)
        }
    }

    /**
     * A SecurityException leaves clientDeviceHash unset, and the rest of the info is still filled
     * in. This runs twice during construction: once for the handler's hash and once for the
     * connection settings.
     */
    private fun getDeviceInfo(): Remotesync.ClientDeviceInfo {
        return Remotesync.ClientDeviceInfo().apply {
            try {
                clientDeviceHash = Utils.System.getHashedDeviceId(context)
            } catch (e: SecurityException) {    // Currently, application will not be entered without phone permission.
                Log.e(this@Module.TAG, "Currently, application will not be entered without phone permission: $e")
            }
            val device = Utils.getDevice(context)
            clientDeviceName = device.deviceModelVerbose
            clientDevicePlatform = "Android"
        }
    }

    private fun createUpdateItemsRequest(
        entities: List<CallLogEntity>,
        read: Boolean,
        delete: Boolean
    ): UpdateItemsRequest {
        val accounts = mutableListOf<String>()
        val serverIds = mutableListOf<Long>()
        val callHistoryItemTypes = mutableListOf<Int>()

        entities.forEach {
            if (it.callType == CallType.CONFERENCE_HOSTED || it.callType == CallType.CONFERENCE) {
                accounts.add("sip:conference@vccs")
            } else {
                accounts.add("sip:${it.accountUsername}@${it.accountDomain}")
            }
            serverIds.add(it.serverId)
            // Every entity gets the same item type code, 3.
            callHistoryItemTypes.add(3)
        }
        val locations = listOf<String>()
        return UpdateItemsRequest(accounts, callHistoryItemTypes, locations, serverIds, read, delete)
    }

    /**
     * Uploads one owned call log right away and records a SYNC_ITEM sync row under the returned
     * request id. If the owner lookup finds nothing, a second lookup by id only feeds a diagnostic
     * that compares the owner, deleted flag and domain, and nothing is sent.
     */
    fun add(callLogId: Long) {
        val entity = baseDao.getBlocking(callLogId, settings.owner)
        if (entity == null) {
            val callLog = baseDao.getById(callLogId)
            CrashInDebug.with(
                TAG,
                "ADD: No call log entity with id: $callLogId," +
                        " alternative query: sameUser: ${callLog?.provisioningUser == settings.owner} userL: ${callLog?.provisioningUser?.length} ownerL: userL: ${settings.owner.length} deleted: ${callLog?.deleted}," +
                        " acc: ${callLog?.accountDomain}"
            )
            return
        }
        val syncItem = SyncEntity(callLogId = callLogId, action = Action.SYNC_ITEM)
        syncItem.requestId = connection.send(
            SyncItemRequest(
                entity.toRemoteSyncItem(
                    connection.historyBitsHelper,
                    handler.timestampDelta
                )
            )
        )
        // The count is raised once per send. The row is stored only after send has returned its
        // request id.
        syncItem.tryCount++
        syncDao.put(syncItem)
    }

    /**
     * Batch form of add. All found rows go in one SyncItemsRequest, and each gets a sync row with
     * that request id and tryCount 1.
     */
    fun add(callLogIds: List<Long>) {
        val entities = mutableListOf<CallLogEntity>()
        callLogIds.forEach { id ->
            val entity = baseDao.getBlocking(id, settings.owner)
            if (entity == null) {
                CrashInDebug.with(TAG, "ADD: No call log entity with id: $id")
                // This return exits add itself, not just the forEach, so a single unknown id stops
                // the whole batch before anything is sent.
                return
            }
            entities.add(entity)
        }
        val requestId = connection.send(
            SyncItemsRequest(
                entities.map {
                    it.toRemoteSyncItem(
                        connection.historyBitsHelper,
                        handler.timestampDelta
                    )
                }
            )
        )
        val syncItems = entities.map { SyncEntity(action = Action.SYNC_ITEM, requestId = requestId, callLogId = it.id, tryCount = 1) }
        syncDao.put(syncItems)
    }

    /**
     * Deletes one call log on the server, or only locally if it never reached the server.
     */
    fun remove(callLogId: Long) {
        val entity = baseDao.getBlocking(callLogId, settings.owner, true)
        if (entity == null) {
            CrashInDebug.with(TAG, "REMOVE: No call log entity with id: $callLogId")
            return
        }
        // A server id of 0 together with a pending SYNC_ITEM row means the upload has not been
        // confirmed. The row is hard-deleted, and its SYNC_ITEM and MARK_AS_SEEN sync rows are
        // removed, with no server request.
        if (entity.serverId == 0L) {
            val syncRequest = syncDao.getByActionAndLogIdBlocking(callLogId, Action.SYNC_ITEM, settings.owner).blockingGet()
            if (syncRequest != null) {
                hardDelete.delete(callLogId)
                syncDao.delete(syncRequest.item)
                syncDao.deleteBy(callLogId, Action.MARK_AS_SEEN)
                return
            }
        }

        // Any pending seen update is dropped first, since a delete is sent with read = true
        // anyway.
        syncDao.deletePendingBy(callLogId, Action.MARK_AS_SEEN)
        val syncEntity =
            SyncEntity(callLogId = callLogId, action = Action.DELETE_ITEM)
        syncEntity.requestId = connection.send(
            UpdateItemRequest(
                entity.serverId,
                read = true,
                delete = true,
                state = getItemState(entity),
                clientId = entity.id.toString(),
                duration = entity.durationSeconds
            )
        )
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Batch form of remove. Unknown ids and never-uploaded rows are skipped, or cleaned up locally
     * as in the single form. The rest go in one update marked deleted.
     */
    fun remove(callLogIds: List<Long>) {
        val entities = mutableListOf<CallLogEntity>()
        callLogIds.forEach { id ->
            val entity = baseDao.getBlocking(id, settings.owner, true)
            if (entity == null) {
                CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $id")
                return@forEach
            }

            if (entity.serverId == 0L) {
                val syncRequest = syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.owner).blockingGet()
                if (syncRequest != null) {
                    hardDelete.delete(id)
                    syncDao.delete(syncRequest.item)
                    syncDao.deleteBy(id, Action.MARK_AS_SEEN)
                    return@forEach
                }
            }
            entities.add(entity)
        }

        // When every id was skipped or handled locally, nothing is sent.
        if (entities.isEmpty()) return
        // The pending seen rows are cleared for every id passed in, including ids skipped above.
        syncDao.deletePendingBy(callLogIds, Action.MARK_AS_SEEN)

        val updateReq = createUpdateItemsRequest(entities, delete = true, read = false)
        val requestId = connection.send(updateReq)
        val syncEntities = entities.map { SyncEntity(action = Action.DELETE_ITEM, requestId = requestId, callLogId = it.id, tryCount = 1) }
        syncDao.put(syncEntities)
    }

    /**
     * Sends a read, not-deleted update for one call log and records a MARK_AS_SEEN row under the
     * request id.
     */
    fun markAsSeen(callLogId: Long) {
        val entity = baseDao.getBlocking(callLogId, settings.owner)
        if (entity == null) {
            CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $callLogId")
            return
        }

        if (entity.serverId == 0L) {
            val syncRequest = syncDao.getByActionAndLogIdBlocking(callLogId, Action.SYNC_ITEM, settings.owner).blockingGet()
            // An item whose upload is still pending has no server id to update, so nothing is
            // sent.
            if (syncRequest != null) return
        }

        val syncEntity =
            SyncEntity(callLogId = callLogId, action = Action.MARK_AS_SEEN)
        syncEntity.requestId = connection.send(
            UpdateItemRequest(
                entity.serverId,
                read = true,
                delete = false,
                state = getItemState(entity),
                clientId = entity.id.toString(),
                duration = entity.durationSeconds
            )
        )
        syncEntity.tryCount++
        syncDao.put(syncEntity)
    }

    /**
     * Batch form of markAsSeen. It skips unknown ids and items whose upload is still pending, then
     * sends one read update for the rest.
     */
    fun markAsSeen(callLogIds: List<Long>) {
        val entities = mutableListOf<CallLogEntity>()
        callLogIds.forEach { id ->
            val entity = baseDao.getBlocking(id, settings.owner)
            if (entity == null) {
                CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $id")
                return@forEach
            }

            if (entity.serverId == 0L) {
                val syncRequest = syncDao.getByActionAndLogIdBlocking(entity.id, Action.SYNC_ITEM, settings.owner).blockingGet()
                if (syncRequest != null) return@forEach
            }
            entities.add(entity)
        }

        val updateReq = createUpdateItemsRequest(entities, read = true, delete = false)
        val requestId = connection.send(updateReq)

        val syncEntities = entities.map { SyncEntity(action = Action.MARK_AS_SEEN, requestId = requestId, callLogId = it.id, tryCount = 1) }
        // Rows are inserted one at a time, so a constraint failure skips only that row. Any other
        // exception is rethrown and stops the remaining inserts.
        for (entity in syncEntities) {
            try {
                syncDao.put(entity)
            } catch (e: Exception) {
                if (e is SQLiteConstraintException) {
                    Log.w(TAG, "Race condition! Parent CallLogEntity is missing. Aborting transaction.")
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Merges deleted single-item notifications and batch delete notifications into one stream of
     * server ids. A batch with k ids emits k values.
     */
    private fun deleteUpdates(connection: RemoteSyncConnection<CallLogSyncHandler>): Observable<Long> {
        return Observable
            .merge(
                listOf<Observable<Long>>(
                    connection.handler.notificationUpdate
                        .filter { it.deleted }
                        .map { it.serverId },
                    connection.handler.notificationUpdates
                        .filter { it.delete }
                        .flatMapIterable { it.serverIds }
                )
            )
    }

    /**
     * Single notifications count as seen when neither deleted nor unread, and batches count when
     * read and not deleted. Each server id is resolved to the owner's local row, and ids with no
     * row are dropped.
     */
    private fun seenUpdates(
        connection: RemoteSyncConnection<CallLogSyncHandler>,
        dao: CallLogBaseDao
    ): Observable<CallLogEntity> {
        return Observable
            .merge(
                listOf<Observable<Long>>(
                    connection.handler.notificationUpdate
                        .filter { !it.deleted && !it.unread }
                        .map { it.serverId },
                    connection.handler.notificationUpdates
                        .filter { it.read && !it.delete }
                        .flatMapIterable { it.serverIds }
                )
            )
            .flatMapMaybe {
                dao.getByServerId(it, settings.owner)
            }
    }

    /**
     * defaultIfEmpty swaps in the pushed entity itself when no local row exists. The identity
     * check (===) then tells "no local row" apart from a real local row, and a real row passes
     * only if it is flagged deleted.
     */
    private fun newItemUpdates(
        connection: RemoteSyncConnection<CallLogSyncHandler>,
        dao: CallLogBaseDao
    ): Observable<CallLogEntity> {
        return connection.handler.notificationUpdate
            .filter { !it.deleted }
            .flatMapMaybe {
                dao.getByServerId(it.serverId, settings.owner)
                    .defaultIfEmpty(it)
                    .filter { entity -> entity === it || entity.deleted }
            }
    }

    /**
     * Emits a pushed non-deleted item only when a local row with its server id exists, whether or
     * not that row is flagged deleted.
     */
    private fun onMultipleClientsSyncedUpdate(
        connection: RemoteSyncConnection<CallLogSyncHandler>,
        dao: CallLogBaseDao
    ): Observable<CallLogEntity> {
        return connection.handler.notificationUpdate
            .filter { !it.deleted }
            .flatMapMaybe {
                dao.getByServerId(it.serverId, settings.owner).map { entity -> Pair(it, entity) }
            }
            .map { (update, local) ->
                // keep the local row id so the remote data overwrites the existing entry
                update.id = local.id
                update
            }
    }

    /**
     * For an upload the server already had, looks up the local row by client id and hard-deletes
     * it. If that row was not already flagged deleted, it then writes the server's call type and
     * duration to it and emits its server id.
     */
    private fun handlePreexistingItems(updates: Observable<CallLogItemUpdate>): Observable<Long> {
        return updates
            .filter { it.preexisting }
            .flatMapMaybe {
                baseDao
                    .getByClientId(it.clientId.toLong(), settings.owner)
                    .map { entity -> Pair(it, entity) }
            }
            .doOnNext { (update) ->
                Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleting locally created item.")
                hardDelete.delete(update.clientId)
            }
            .filter { (_, entity) -> !entity.deleted }
            .flatMapSingle { (update, entity) ->
                entity.callType = update.state.fromSdkCallType()
                entity.durationSeconds = update.duration
                baseDao.update(entity).map { entity.serverId }
            }
    }

    /**
     * Matches an upload result to the local row by client id. It copies the server's call type,
     * duration and server id, clears the deleted flag, and emits the updated entity.
     */
    private fun handleSyncItemUpdate(updates: Observable<CallLogItemUpdate>): Observable<CallLogEntity> {
        return updates
            .filter { !it.deleted && !it.preexisting }
            .flatMapMaybe { update ->
                baseDao
                    .getByClientId(update.clientId, settings.owner)
                    .flatMap { entity ->
                        entity.callType = update.state.fromSdkCallType()
                        entity.deleted = false
                        entity.durationSeconds = update.duration
                        entity.serverId = update.serverId
                        baseDao.update(entity).map { entity }.toMaybe()
                    }
            }
    }

    /**
     * Used for both single-upload and single-update completions. Each deleted result hard-deletes
     * by server id and emits that id.
     */
    private fun handleItemDeleted(updates: Observable<CallLogItemUpdate>): Observable<Long> {
        return updates
            .filter { it.deleted }
            .map {
                hardDelete.deleteByServerId(it.serverId)
                return@map it.serverId
            }
    }

    /**
     * One fetch event may lead to one or more inserted lists, depending on what filterExisting
     * emits.
     */
    private fun filterNewItems(updates: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<List<CallLogEntity>> {
        return updates
            .map { event -> event.items }
            .flatMap { baseDao.filterExisting(it) }
    }

    /**
     * Changes only the unread flag, and only from unread to read. A remote read against a local
     * unread row marks the local row read. A remote unread against a local read row changes
     * nothing. Rows deleted on either side are skipped.
     */
    private fun filterAndMergeRemoteUpdate(updates: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<CallLogEntity> {
        return updates
            .flatMapIterable { it.items }
            .filter { !it.deleted }
            .flatMapMaybe { syncEnt ->
                baseDao.getByServerId(syncEnt.serverId, settings.owner)
                    .filter { !it.deleted }
                    .map { local -> Pair(syncEnt, local) }
            }
            .filter { (remote, local) -> !remote.unread && local.unread }
            .map { (_, local) ->
                local.unread = false
                local
            }
    }

    /**
     * Emits the number of server ids passed to the hard delete. An event with no deleted ids emits
     * 0.
     */
    private fun handleDeletedItems(updates: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<Int> {
        return updates
            .map { event -> event.deletedServerIds }
            .map {
                hardDelete.deleteByServerIds(it)
                return@map it.size
            }
    }

    /**
     * Starts from 0, sets the call-history type bits from the call type, then adds the
     * feature-utilization bits to that value. Both single-item update requests use this as their
     * state.
     */
    private fun getItemState(entity: CallLogEntity): Int {
        var itemState = connection.historyBitsHelper.setCallHistoryTypeBitsHelper(entity.callType.toSdkCallType(), 0)
        itemState = connection.historyBitsHelper.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(entity), itemState)
        return itemState
    }

    /**
     * The connection is disposed first, then every subscription made in init is cleared.
     */
    fun dispose() {
        Log.d(TAG, "Disposing call log remote storage inner module")
        connection.dispose()
        disposable.clear()
    }
}
