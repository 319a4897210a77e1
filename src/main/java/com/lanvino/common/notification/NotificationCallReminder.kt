/*
 * Posts a call-reminder notification for each reminder that CallReminders reports to a weakly
 * attached observer. On Android O and later the constructor also creates the reminders channel.
 * Each notification's id is derived from the reminder's name and date, so a repeat for the same
 * pair replaces the earlier one while different pairs stack. Tapping it opens the main activity
 * with a decline action carrying the name and date. destroy detaches the observer.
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
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.Log

class NotificationCallReminder(
    val mAppContext: Context,
    private val settings: ISettingsReader<ESetting>,
    private val notificationManager: NotificationManagerCompat,
    private val callReminders: CallReminders,
    private val branding: Branding
) {

    private val TAG = "NotificationCallReminder"
    /**
     * Kept in a field because it is attached with attachWeakObserver; this reference keeps the
     * listener reachable while this object lives.
     */
    private val mCallLogAdapterObserver: CallReminders.IObserver

    fun destroy() {
        callReminders.observable.detachObserver(mCallLogAdapterObserver)
    }

    fun updateCallReminderNotification(name: String, date: String, content: String) {
        // The product of the hash codes may overflow and wrap before the modulo. If the product is
        // 2050, the id is 2050 % 1023 = 4. Different pairs can collide on one id, and the later
        // notification then replaces the earlier one.
        val id = Math.abs(name.hashCode() * date.hashCode()) % 1023
        Log.d(TAG, "Call reminder notification update requested. Name = $name, date = $date, content = $content, id = $id")

        val title = mAppContext.getString(R.string.tCallReminder)
        val type = NotificationParams.ENotificationType.CallReminder


        // Must match the channel id created in init.
        val builder = NotificationCompat.Builder(mAppContext, "reminders_channel_id")
        builder.setShowWhen(false)
        builder.setAutoCancel(true)
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setSmallIcon(R.drawable.ic_snooze)

        val intent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
        intent.action = "com.lanvino.voip.action.DECLINE_REMINDER"
        intent.putExtra("KEY_CALL_REMINDER_NAME", name)
        intent.putExtra("KEY_CALL_REMINDER_DATE", date)
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP and REORDER_TO_FRONT
        // bring an existing main activity forward rather than stacking another.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        builder.setColor(branding.colorBrandTint.value)
        builder.setColorized(true)
        // Using the notification id as request code gives each reminder its own PendingIntent with
        // its own extras; FLAG_CANCEL_CURRENT replaces an older one that has the same id.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT))
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
        val notification = builder.build()
        NotificationHelper.postNotification(id, notification, notificationManager)
        NotificationHelper.addToActiveMap(type, id)
    }

    init {
        mCallLogAdapterObserver = object : CallReminders.IObserver {
            override fun onCallReminder(name: String, date: String, content: String) {
                updateCallReminderNotification(name, date, content)
            }
        }

        // Attached during construction, so reminders are handled from then until destroy.
        callReminders.observable.attachWeakObserver(mCallLogAdapterObserver)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = mAppContext.getString(R.string.tNotificationChannelRemindersTitle)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("reminders_channel_id", name, importance)
            channel.enableVibration(true)
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
    }

}
