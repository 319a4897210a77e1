package com.lanvino.common.notification

import android.app.Application
import android.app.Service
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.Log

/**
 * The status notification of the application's service: the service runs in the foreground with
 * it, and it shows whether the primary account is registered.
 */
class NotificationStatus(
    private val application: Application,
    private val accounts: IAccounts
) {

    /** Builds the status notification from the primary account's state and shows it with the service. */
    fun setupNotification() {
        val primary = accounts.primaryAccount
        val registered = primary != null && primary.state == ERegistrationState.Registered
        val notification = NotificationCompat.Builder(application, CHANNEL_ID)
            .setSmallIcon(if (registered) R.drawable.account_status_registred else R.drawable.account_status_disabled)
            .setContentTitle(application.getString(R.string.app_name))
            .setContentText(if (registered) application.getString(R.string.tPrimaryAccountRegistered) else null)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        val service = ControllersService.get()
        if (service != null) {
            service.startForeground(NOTIFICATION_ID, notification)
        } else {
            Log.d(TAG, "setupNotification: no service to show the status with")
        }
    }

    companion object {
        private const val TAG = "NotificationStatus"
        private const val CHANNEL_ID = "ServiceMessages"
        private const val NOTIFICATION_ID = 1

        /** Creates the channel of the status notification (Android 8 and later need one). */
        fun createChannel(getString: (Int) -> String, notificationManager: NotificationManagerCompat) {
            val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.tNotificationChannelServiceMessagesTitle))
                .setDescription(getString(R.string.tNotificationChannelServiceMessagesDescription))
                .setShowBadge(false)
                .build()
            notificationManager.createNotificationChannel(channel)
        }

        /**
         * Puts [service] in the foreground at once with a plain status notification, until
         * [setupNotification] shows the real one.
         */
        fun createTemporaryStatus(service: Service) {
            val context: Context = service
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.account_status_trying_to_register)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            service.startForeground(NOTIFICATION_ID, notification)
        }
    }
}
