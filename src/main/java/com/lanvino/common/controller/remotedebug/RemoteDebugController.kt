package com.lanvino.common.controller.remotedebug

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Remote debugging: tells its observers about the state of the remote debug session.
 */
class RemoteDebugController {

    private val mObservable = SyncObservableDelegate<IRemoteDebugCtrlObserver>()

    val observable: IObservable<IRemoteDebugCtrlObserver> get() = mObservable
}
