package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync

/**
 * State of a remote sync connection. WebSocketConnected: the web socket is up; Connected: the
 * server clock offset is known as well, so items can be synced.
 */
enum class ERemoteSyncState {
    Disconnected,
    Connecting,
    WebSocketConnected,
    Connected,
    Failed;

    companion object {
        /** The state for an SDK connection state (Connected there is the web socket being up). */
        @JvmStatic
        fun fromSdkState(state: Int): ERemoteSyncState = when (state) {
            Remotesync.ConnectionState_Connecting -> Connecting
            Remotesync.ConnectionState_Connected -> WebSocketConnected
            Remotesync.ConnectionState_Failed -> Failed
            else -> Disconnected
        }
    }
}
