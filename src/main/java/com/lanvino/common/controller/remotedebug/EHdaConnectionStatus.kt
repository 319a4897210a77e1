package com.lanvino.common.controller.remotedebug

/**
 * The state of the connection to the remote debug (HDA) server.
 */
enum class EHdaConnectionStatus {
    Disconnected,
    Connecting,
    Connected
}
