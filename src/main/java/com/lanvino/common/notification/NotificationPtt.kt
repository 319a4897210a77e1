/*
 * Posts and removes the push-to-talk notification, in two variants that share one slot. The
 * constructor registers two channels on Android 8.0 and later: a high-importance one for plain
 * push-to-talk and a default-importance, soundless one for push-to-talk during a call.
 * showInCallNotification takes its text from the caller, while showNotification derives it from a
 * PttSession. Both build the same colored call-category notification: tapping it opens the
 * push-to-talk activity, and removing it sends an action to the service. Because both post under
 * tag "PTT" and id 1, either replaces the other, and dismissNotification clears whichever one is
 * shown.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Log

class NotificationPtt constructor(
        private val application: Application,
        private val settings: ISettingsReader<ESetting>,
        private val notificationManager: NotificationManagerCompat
) {
    /**
     * Channels must exist before notifications are posted to them on API 26 and later. Re-creating
     * an existing channel id does not change its importance or sound, so these settings only take
     * effect the first time.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val pttChannel: NotificationChannel = NotificationChannel(
                    PTT_CHANNEL_ID,
                    application.getString(R.string.tPushToTalk),
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(pttChannel)

            val pttInCallChannel: NotificationChannel = NotificationChannel(
                    PTT_IN_CALL_CHANNEL_ID,
                    application.getString(R.string.tPushToTalk),
                    NotificationManager.IMPORTANCE_DEFAULT)
            // The sound has to be cleared before the channel is registered, because afterwards the
            // user's channel settings govern it.
            pttInCallChannel.setSound(null, null)
            notificationManager.createNotificationChannel(pttInCallChannel)
        }
    }

    fun showInCallNotification(pttText: String) {
        Log.d(TAG, "Showing notification for in call PTT.")
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(application, PTT_IN_CALL_CHANNEL_ID)

        builder.setSmallIcon(R.drawable.ic_stat_notify_incall)
        builder.setShowWhen(false)
        builder.setColorized(true)
        // The tint comes from the ColorBrandTint setting string, decoded by Coloring into a color
        // value; showNotification repeats this step.
        builder.setColor(
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        builder.setContentTitle(application.getString(R.string.tPushToTalk))
        builder.setContentText(pttText)
        // Tapping the notification removes it, as well as firing the content intent.
        builder.setAutoCancel(true)

        val clickIntent: Intent = Intent(application, ModuleClassFinder.getInstance().pttActivityClass)
        clickIntent.putExtra("AVOID_WIZARD", true)
        // FLAG_CANCEL_CURRENT discards an earlier PendingIntent with the same request code and
        // intent, so the activity gets the extras of the newest notification.
        builder.setContentIntent(PendingIntent.getActivity(application, ACTIVE_NOTIFICATION_ID, clickIntent,
                PendingIntent.FLAG_CANCEL_CURRENT))


        val dismissIntent: Intent = Intent(application, ModuleClassFinder.getInstance().serviceClass)
        // The service receives this action when the user removes the notification. The delete
        // intent shares request code 1 with the activity intent, but it targets a service, so the
        // two PendingIntents do not collide.
        dismissIntent.action = "NOTIFICATION_DISMISSED_PTT"
        builder.setDeleteIntent(
                PendingIntent.getService(application, ACTIVE_NOTIFICATION_ID, dismissIntent, 0))

        builder.setFullScreenIntent(PendingIntent.getActivity(application, ACTIVE_NOTIFICATION_ID, Intent(), 0), true)

        val notification: Notification = builder.build()

        Log.d(TAG, "Showing in call notification.")
        // The tag and id together identify the slot, and dismissNotification must cancel with the
        // same pair.
        notificationManager.notify("PTT", ACTIVE_NOTIFICATION_ID, notification)
    }

    fun showNotification(pttSession: PttConversations.PttSession) {
        Log.d(TAG, "Showing notification for PTT.")
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(application, PTT_CHANNEL_ID)

        builder.setSmallIcon(R.drawable.ic_stat_notify_incall)
        builder.setShowWhen(false)
        builder.setColorized(true)
        builder.setColor(
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        builder.setContentTitle(application.getString(R.string.tPushToTalk))
        builder.setContentText(getContentText(pttSession))
        builder.setAutoCancel(true)

        val clickIntent: Intent = Intent(application, ModuleClassFinder.getInstance().pttActivityClass)
        clickIntent.putExtra("AVOID_WIZARD", true)
        builder.setContentIntent(PendingIntent.getActivity(application, ACTIVE_NOTIFICATION_ID, clickIntent,
                PendingIntent.FLAG_CANCEL_CURRENT))


        val dismissIntent: Intent = Intent(application, ModuleClassFinder.getInstance().serviceClass)
        dismissIntent.action = "NOTIFICATION_DISMISSED_PTT"
        builder.setDeleteIntent(
                PendingIntent.getService(application, ACTIVE_NOTIFICATION_ID, dismissIntent, 0))

        builder.setFullScreenIntent(PendingIntent.getActivity(application, ACTIVE_NOTIFICATION_ID, Intent(), 0), true)

        val notification: Notification = builder.build()

        Log.d(TAG, "Showing notification.")
        notificationManager.notify("PTT", ACTIVE_NOTIFICATION_ID, notification)
    }

    fun dismissNotification() {
        Log.d(TAG, "Dismissing notification.")
        notificationManager.cancel("PTT", ACTIVE_NOTIFICATION_ID)
    }

    companion object {
        private const val TAG: String = "NotificationPtt"
        /**
         * Both show methods post under this id, so only one push-to-talk notification is visible
         * at a time. It is also reused as the request code of every PendingIntent here.
         */
        private const val ACTIVE_NOTIFICATION_ID: Int = 1
        private const val PTT_CHANNEL_ID: String = "ptt_channel_id"
        private const val PTT_IN_CALL_CHANNEL_ID: String = "ptt_in_call_channel_id"
    }
}
