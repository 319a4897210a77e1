/*
 * Receives the SDK's remote sync callbacks, which may come on any thread, and republishes call
 * history results through serialized PublishSubjects observed on the given scheduler. Fetch and
 * notification items are filtered to call history (type 3) and turned into CallLogEntity objects.
 * Per-item answers become CallLogItemUpdate objects whose duration comes from
 * SyncRequest.sentDurations. The subjects are hot, so events that arrive before anyone subscribes
 * are lost.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.SyncHandler
import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.settings.core.Settings
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItemUpdate
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject

/**
 * The call history (item type 3) events of a remote sync connection, as streams on the scheduler.
 */
class CallLogSyncHandler(
    private val settings: Settings,
    private val deviceHash: String,
    scheduler: Scheduler
) : SyncHandler(scheduler) {

    /**
     * toSerialized lets SDK callbacks on different threads call onNext concurrently without
     * breaking the stream's contract.
     */
    private val syncItemSub = PublishSubject.create<CallLogItemUpdate>().toSerialized()
    private val updateItemSub = PublishSubject.create<CallLogItemUpdate>().toSerialized()
    private val updateItemsSub = PublishSubject.create<CallLogItemsUpdate>().toSerialized()
    private val fetchRangeSub = PublishSubject.create<FetchRangeCompleteEvent<CallLogEntity>>().toSerialized()
    private val notificationUpdateSub = PublishSubject.create<CallLogEntity>().toSerialized()
    private val notificationUpdatesSub = PublishSubject.create<CallLogItemsUpdate>().toSerialized()

    /** One per item of a sync items answer. */
    val syncItemCompleted: Observable<CallLogItemUpdate> = syncItemSub.observeOn(scheduler)
    val updateItemCompleted: Observable<CallLogItemUpdate> = updateItemSub.observeOn(scheduler)
    val updateItemsCompleted: Observable<CallLogItemsUpdate> = updateItemsSub.observeOn(scheduler)
    val fetchRangeCompleted: Observable<FetchRangeCompleteEvent<CallLogEntity>> = fetchRangeSub.observeOn(scheduler)
    /** Items stored by another client. */
    val notificationUpdate: Observable<CallLogEntity> = notificationUpdateSub.observeOn(scheduler)
    /** Items marked read or deleted by another client. */
    val notificationUpdates: Observable<CallLogItemsUpdate> = notificationUpdatesSub.observeOn(scheduler)

    override fun onSyncItemsComplete(sync: SipRemoteSync, evt: RemoteSyncEvents.SyncItemsCompleteEvent) {
        // One emission per answered item, all with the same request id.
        evt.itemsList.forEach { syncItemSub.onNext(toItemUpdate(sync, evt.requestID, it)) }
    }

    override fun onUpdateItemComplete(sync: SipRemoteSync, evt: RemoteSyncEvents.UpdateItemCompleteEvent) {
        updateItemSub.onNext(toItemUpdate(sync, evt.requestID, evt.delta))
    }

    override fun onUpdateItemsComplete(sync: SipRemoteSync, evt: RemoteSyncEvents.UpdateItemsCompleteEvent) {
        // toList copies the server ids out of the event's list.
        updateItemsSub.onNext(CallLogItemsUpdate(evt.requestID, evt.serverIDsList.toList(), evt.isRead, evt.isDeleted))
    }

    override fun onFetchRangeComplete(sync: SipRemoteSync, evt: RemoteSyncEvents.FetchRangeCompleteEvent) {
        // Items of other types are dropped, but deletedServerIDs are passed on unfiltered.
        val items = evt.itemsList
            .filter { it.itemType == CALL_HISTORY_ITEM_TYPE }
            .map { it.toCallLogEntity(sync, settings, deviceHash) }
        fetchRangeSub.onNext(FetchRangeCompleteEvent(evt.requestID, items, evt.deletedServerIDsList.toList()))
    }

    override fun onNotificationUpdate(sync: SipRemoteSync, evt: RemoteSyncEvents.NotificationUpdateEvent) {
        evt.itemsList
            .filter { it.itemType == CALL_HISTORY_ITEM_TYPE }
            .forEach { notificationUpdateSub.onNext(it.toCallLogEntity(sync, settings, deviceHash, evt.rev)) }
        // Each read or deleted flag becomes its own update with request id 0 and one server id.
        // For example, server id 42 marked read gives (0, [42], true, false).
        evt.itemUpdatesList.forEach {
            notificationUpdatesSub.onNext(CallLogItemsUpdate(0, listOf(it.serverID), it.itemRead, it.itemDeleted))
        }
    }

    private fun toItemUpdate(sync: SipRemoteSync, requestId: Long, update: RemoteSyncItemUpdate): CallLogItemUpdate {
        // The item update carries no duration: it is the one sent under the client id.
        val duration = SyncRequest.sentDurations.remove(update.clientID) ?: 0
        return CallLogItemUpdate(
            requestId = requestId,
            serverId = update.serverID,
            clientId = update.clientID.toLongOrNull() ?: 0L,
            state = sync.GetCallHistoryTypeHelper(update.itemState),
            duration = duration,
            deleted = update.itemDeleted,
            // The SDK's item update here has no "stored already" flag.
            preexisting = false
        )
    }

    private companion object {
        /**
         * The item type of call history in remote sync items; all other types are ignored here.
         */
        const val CALL_HISTORY_ITEM_TYPE = 3
    }
}
