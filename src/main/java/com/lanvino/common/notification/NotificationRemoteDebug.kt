/*
 * Keeps an ongoing remote-debug notification in step with the remote debug controller and a user
 * setting. The constructor registers this object as a controller observer, reads
 * NotificationsRemoteDebugEnabled and attaches a settings observer for that key. On Android 8.0
 * and later it also creates a minimal-importance service messages channel. Status messages of the
 * REMOTE_DEBUG category drive updateRemoteDebugNotification, which posts when the message asks for
 * the bar and the setting is on, and cancels otherwise. destroy detaches both observers.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder

class NotificationRemoteDebug(
        val mAppContext: Context,
        private val notificationManager: NotificationManagerCompat,
        private val remoteDebugController: RemoteDebugController,
        private val settings: Settings) : IRemoteDebugCtrlObserver {

    private val TAG: String = "NotificationRemoteDebug"

    /**
     * Held in a field so destroy can detach the same instance. Because it is attached with
     * attachWeakObserver, this field is the only reference this class keeps to it.
     */
    private var mSettingsObserver: ISettingsObserver

    /**
     * A cached copy of the setting, refreshed by mSettingsObserver and read on every update.
     */
    private var mNotificationsRemoteDebugEnabled: Boolean

    init {
        remoteDebugController.observable.attachWeakObserver(this)

        mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)

        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
                if (changedSettings.contains(ESetting.NotificationsRemoteDebugEnabled)) {
                    mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
                    // Turning the setting off removes a shown notification at once. Turning it on
                    // posts nothing until the next status change arrives.
                    if (mNotificationsRemoteDebugEnabled == false) {
                        notificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
                    }
                }
            }
        }
        settings.attachWeakObserver(
                mSettingsObserver, setOf(ESetting.NotificationsRemoteDebugEnabled)
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = mAppContext.getString(R.string.tNotificationChannelServiceMessagesTitle)
            val description: String =
                    mAppContext.getString(R.string.tNotificationChannelServiceMessagesDescription)

            val serviceMessagesChannel: NotificationChannel = NotificationChannel(
                    SERVICE_MESSAGES_CHANNEL_ID,
                    name, NotificationManager.IMPORTANCE_MIN)
            serviceMessagesChannel.description = description
            serviceMessagesChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(serviceMessagesChannel)
        }
    }

    fun destroy() {
        remoteDebugController.observable.detachObserver(this)
        settings.detachObserver(mSettingsObserver)
    }

    override fun onStatusChanged(
            remoteDebugStatusMessage: RemoteDebugStatusMessage,
            status: EHdaConnectionStatus) {
        // Messages of other categories leave the notification untouched. For remote-debug
        // messages, notifBar decides whether the notification is shown or cancelled.
        if (remoteDebugStatusMessage.category == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
            updateRemoteDebugNotification(remoteDebugStatusMessage.notifBar)
        }
    }

    /**
     * This posts only while mNotificationsRemoteDebugEnabled is on.
     */
    fun updateRemoteDebugNotification(show: Boolean) {

        if (show && mNotificationsRemoteDebugEnabled) {

            // The enum ordinal serves as the notification id, the PendingIntent request code and
            // the id cancelled in the else branch, so all three must stay equal.
            val notificationId: Int = NotificationParams.ENotificationType.RemoteDebug.ordinal

            val mBuilder: NotificationCompat.Builder =
                    NotificationCompat.Builder(
                            mAppContext, SERVICE_MESSAGES_CHANNEL_ID)

            mBuilder.setShowWhen(false)
            mBuilder.setContentTitle(mAppContext.getString(R.string.tRemoteDebug))
            mBuilder.setContentText(mAppContext.getString(R.string.tRemoteDebugIsConnected))
            // An ongoing notification cannot be swiped away by the user; here it is removed
            // through the cancel calls.
            mBuilder.setOngoing(true)

            val resultIntent: Intent =
                    Intent(mAppContext, ModuleClassFinder.getInstance().mainActivityClass)
            // The action marks intents launched from this notification. FLAG_CANCEL_CURRENT below
            // replaces any earlier PendingIntent that has the same request code.
            resultIntent.action = "NOTIFICATION_HDA"

            val resultPendingIntent: PendingIntent = PendingIntent.getActivity(
                    mAppContext,
                    notificationId,
                    resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT)

            mBuilder.setContentIntent(resultPendingIntent)

            mBuilder.setSmallIcon(R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging)

            NotificationHelper.postNotification(notificationId, mBuilder.build(), notificationManager)
            // Records the RemoteDebug type and its id with NotificationHelper once the
            // notification is posted.
            NotificationHelper.addToActiveMap(
                    NotificationParams.ENotificationType.RemoteDebug, notificationId)
        } else {
            // Reached both when the message hides the bar and when the setting is off, so a
            // disabled setting always ends with the notification cancelled.
            notificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
        }
    }

    companion object {

        private const val SERVICE_MESSAGES_CHANNEL_ID: String = "service_messages_channel_id"
    }
}
