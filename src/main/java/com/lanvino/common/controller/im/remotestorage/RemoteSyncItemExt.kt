package com.lanvino.common.controller.im.remotestorage

import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/*
 * Reading synced message items (see IMToXmmpSyncItemConverter for how they are written: source 0
 * is incoming, 1 outgoing).
 */

/** An incoming item is read or unread as the server has it; an outgoing one counts as sent. */
fun RemoteSyncItem.getImStatus(): Int = if (source == 0) {
    if (itemRead) InstantMessageData.STATUS_IN_READ else InstantMessageData.STATUS_IN_UNREAD
} else {
    InstantMessageData.STATUS_OUT_SENT
}

/** The other party: the sender of an incoming item, the recipient of an outgoing one, without a resource. */
fun RemoteSyncItem.parseRemoteAdr(): String = (if (source == 0) from else to).orEmpty().substringBefore('/')
