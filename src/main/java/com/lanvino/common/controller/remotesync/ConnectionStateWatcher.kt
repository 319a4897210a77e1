package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync

/**
 * Told of every SDK connection state event of a remote sync connection.
 */
interface ConnectionStateWatcher {
    fun connectionStateUpdate(event: Remotesync.RemoteSyncEvents.ConnectionStateEvent)
}
