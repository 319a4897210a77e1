package com.lanvino.common.controller.remotedebug

/**
 * A status message of the remote debug session.
 *
 * @param category what the message is about
 * @param notifBar whether the status bar notification is to be shown (true) or removed (false)
 */
class RemoteDebugStatusMessage(val category: ECategory, val notifBar: Boolean) {

    enum class ECategory {
        REMOTE_DEBUG
    }
}
