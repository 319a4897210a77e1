package com.lanvino.common.controller.remotesync

/**
 * A change of a remote sync connection's state.
 */
data class ConnectionStateUpdate(val previousState: ERemoteSyncState, val currentState: ERemoteSyncState)
