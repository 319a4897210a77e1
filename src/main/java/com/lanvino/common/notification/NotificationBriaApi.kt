package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

/**
 * The notifications of the Web API (another application asks for access); the service passes the
 * actions chosen on them here.
 */
class NotificationBriaApi(
    private val application: Application,
    private val notificationManager: NotificationManager,
    private val settings: Settings
) {

    fun handleAction(intent: Intent) {
        Log.d(TAG, "handleAction: ${intent.action}")
    }

    private companion object {
        const val TAG = "NotificationBriaApi"
    }
}
