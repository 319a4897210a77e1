package com.lanvino.common.controller.remotedebug

/**
 * Observer of the remote debug controller.
 */
interface IRemoteDebugCtrlObserver {
    fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus)
}
