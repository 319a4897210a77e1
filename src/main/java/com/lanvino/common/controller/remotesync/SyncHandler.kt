package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject

/**
 * Receives the SDK events of one remote sync connection and hands them out as streams on the
 * given scheduler. Once the web socket is up it asks for the server's clock; when that comes
 * the connection counts as Connected and [timestampDelta] holds the server's offset from this
 * device's clock.
 */
abstract class SyncHandler(protected val scheduler: Scheduler) : SipRemoteSyncHandler {

    private var watcher: ConnectionStateWatcher? = null
    private var state = ERemoteSyncState.Disconnected
    private var timestampRequestedAt = 0L

    @Volatile
    var timestampDelta: Long = 0
        private set

    private val connectionSub = PublishSubject.create<ConnectionStateUpdate>().toSerialized()
    private val errorSub = PublishSubject.create<SyncError>().toSerialized()

    val connection: Observable<ConnectionStateUpdate> = connectionSub.observeOn(scheduler)
    val error: Observable<SyncError> = errorSub.observeOn(scheduler)

    fun attach(connectionStateWatcher: ConnectionStateWatcher) {
        watcher = connectionStateWatcher
    }

    fun detach() {
        watcher = null
    }

    override fun onConnectionState(sync: SipRemoteSync, evt: RemoteSyncEvents.ConnectionStateEvent) {
        watcher?.connectionStateUpdate(evt)
        setState(ERemoteSyncState.fromSdkState(evt.currentState))
        if (state == ERemoteSyncState.WebSocketConnected) {
            timestampRequestedAt = System.currentTimeMillis()
            sync.GetServerTimestamp()
        }
    }

    override fun onTimestampResponse(sync: SipRemoteSync, evt: RemoteSyncEvents.TimestampResponseEvent) {
        // The server's time is taken as of halfway through the round trip.
        val now = System.currentTimeMillis()
        timestampDelta = evt.timestamp - (timestampRequestedAt + now) / 2
        if (state == ERemoteSyncState.WebSocketConnected) setState(ERemoteSyncState.Connected)
    }

    override fun onError(sync: SipRemoteSync, evt: RemoteSyncEvents.OnErrorEvent) {
        errorSub.onNext(SyncError(evt.requestID, evt.errorCode, evt.errorMessage))
    }

    private fun setState(newState: ERemoteSyncState) {
        val previous = state
        state = newState
        connectionSub.onNext(ConnectionStateUpdate(previous, newState))
    }
}
