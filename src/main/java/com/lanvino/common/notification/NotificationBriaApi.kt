/*
 * Posts one access request notification per user agent, tagged with the user agent so each can be
 * cancelled on its own. Its Allow, Deny and delete actions are PendingIntents to the module's
 * service, which hands the intent to handleAction. There, an allow or deny is written into the
 * user list, while a dismissal only removes the notification.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lanvino.common.R
import com.lanvino.common.briaapi.security.WebSocketApiUser
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log

/**
 * The notifications of the Web API: another application (by its user agent) asks for access, and
 * the user allows or denies it there. The service passes the actions chosen on them here; the
 * answer is kept in the WebSocketApiUserList setting, which the access controller reads.
 */
class NotificationBriaApi(
    private val application: Application,
    private val notificationManager: NotificationManager,
    private val settings: Settings
) {

    /** Asks the user whether the application may use the Web API, unless it was answered already. */
    fun requestAccess(userAgent: String) {
        // A user agent already in the list, allowed or denied, is not asked again.
        if (answeredUsers().any { it.name == userAgent }) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, application.getString(R.string.tWebApiAccessChannel), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(application, CHANNEL_ID)
            .setSmallIcon(R.drawable.account_status_registred)
            .setContentTitle(application.getString(R.string.tWebApiAccessTitle, userAgent))
            .setContentText(application.getString(R.string.tWebApiAccessText))
            .setAutoCancel(true)
            .setDeleteIntent(actionIntent(ACTION_DISMISSED, userAgent))
            .addAction(0, application.getString(R.string.tWebApiAccessAllow), actionIntent(ACTION_ACCEPT, userAgent))
            .addAction(0, application.getString(R.string.tWebApiAccessDeny), actionIntent(ACTION_DECLINE, userAgent))
            .build()
        // The tag plus the fixed id identifies this notification; handleAction cancels with the
        // same pair.
        notificationManager.notify(userAgent, NOTIFICATION_ID, notification)
    }

    fun handleAction(intent: Intent) {
        Log.d(TAG, "handleAction: ${intent.action}")
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT) ?: return
        // Cancelled for every action; a dismissal then returns below without saving anything, so
        // the same user agent is asked again on its next request.
        notificationManager.cancel(userAgent, NOTIFICATION_ID)
        val allowed = when (intent.action) {
            ACTION_ACCEPT -> true
            ACTION_DECLINE -> false
            else -> return
        }
        // Drops any earlier entry for the user agent before appending the answer, so the list
        // holds one entry per user agent.
        settings.set(ESetting.WebSocketApiUserList, answeredUsers().filter { it.name != userAgent } + WebSocketApiUser(userAgent, allowed))
    }

    private fun answeredUsers(): List<WebSocketApiUser> =
        settings.getList(ESetting.WebSocketApiUserList, WebSocketApiUser::class.java)

    private fun actionIntent(action: String, userAgent: String): PendingIntent {
        val intent = Intent(application, ModuleClassFinder.getInstance().serviceClass)
            .setAction(action)
            .putExtra(EXTRA_USER_AGENT, userAgent)
        // Intent equality ignores extras, so a request code made from the action and user agent
        // keeps the PendingIntents of different user agents apart; FLAG_UPDATE_CURRENT refreshes
        // the extras when the same pair is asked again.
        return PendingIntent.getService(application, (action + userAgent).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private companion object {
        const val TAG = "NotificationBriaApi"
        const val CHANNEL_ID = "web_api_access"
        const val NOTIFICATION_ID = 4201
        const val EXTRA_USER_AGENT = "EXTRA_USER_AGENT"
        const val ACTION_ACCEPT = "NOTIFICATION_ACCEPT_API_ACCESS"
        const val ACTION_DECLINE = "NOTIFICATION_DECLINE_API_ACCESS"
        const val ACTION_DISMISSED = "NOTIFICATION_DISMISSED_BRIA_API"
    }
}
