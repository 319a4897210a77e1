package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import java.util.concurrent.ConcurrentHashMap

/**
 * A request to the remote sync server; send returns the SDK request id.
 */
abstract class SyncRequest {
    abstract fun send(sipSync: SipRemoteSync): Long

    internal companion object {
        /**
         * Call durations of the items sent, by client id, until their answer is handled (the
         * answer's item updates carry no duration).
         */
        val sentDurations = ConcurrentHashMap<String, Int>()
    }
}

/** Call history items (type 3) of the account, from the first revision. */
class FetchRangeRevisionRequest(val account: SyncAccount) : SyncRequest() {
    override fun send(sipSync: SipRemoteSync): Long =
        sipSync.FetchRangeRevision(0, 0, listOf(3), account.account, 0)
}

class SyncItemRequest(val item: RemoteSyncItem) : SyncRequest() {
    override fun send(sipSync: SipRemoteSync): Long {
        sentDurations[item.clientID] = item.callHistory.callDuration
        return sipSync.SyncItems(listOf(item))
    }
}

class SyncItemsRequest(val items: List<RemoteSyncItem>) : SyncRequest() {
    override fun send(sipSync: SipRemoteSync): Long {
        items.forEach { sentDurations[it.clientID] = it.callHistory.callDuration }
        return sipSync.SyncItems(items)
    }
}

class UpdateItemRequest(
    val serverId: Long,
    val read: Boolean,
    val delete: Boolean,
    val state: Int,
    val clientId: String,
    val duration: Int
) : SyncRequest() {
    override fun send(sipSync: SipRemoteSync): Long =
        sipSync.UpdateItem(serverId, clientId, read, delete, state, duration)
}

class UpdateItemsRequest(
    val accounts: List<String>,
    val itemTypes: List<Int>,
    val conversationIds: List<String>,
    val serverIds: List<Long>,
    val read: Boolean,
    val delete: Boolean
) : SyncRequest() {
    override fun send(sipSync: SipRemoteSync): Long =
        sipSync.UpdateItems(accounts, itemTypes, conversationIds, serverIds, read, delete)
}
