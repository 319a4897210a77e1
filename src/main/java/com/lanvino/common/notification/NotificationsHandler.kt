package com.lanvino.common.notification

import android.app.NotificationManager
import android.content.Intent
import com.lanvino.common.util.Log

/**
 * The application's notifications: takes the actions chosen on them (sent to the service) and
 * removes them all at shutdown.
 */
class NotificationsHandler(private val notificationManager: NotificationManager) {

    /** Takes the action of a notification that the service received. */
    fun handleActions(intent: Intent) {
        Log.d(TAG, "handleActions: ${intent.action}")
    }

    fun onShutdown() {
        notificationManager.cancelAll()
    }

    private companion object {
        const val TAG = "NotificationsHandler"
    }
}
