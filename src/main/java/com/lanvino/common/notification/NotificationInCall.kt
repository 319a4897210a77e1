package com.lanvino.common.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType

/** The notifications of calls, as the call screen clears them once no call is left. */
class NotificationInCall(private val context: Context) {

    /** Cancels every call notification that is still posted (all kinds of incoming call). */
    fun removeNotifications() {
        val manager = NotificationManagerCompat.from(context)
        NotificationHelper.cancelNotifications(ENotificationType.IncomingCall, manager)
        NotificationHelper.cancelNotifications(ENotificationType.IncomingCallSilent, manager)
        NotificationHelper.cancelNotifications(ENotificationType.IncomingCallWithoutHeadsUp, manager)
        NotificationHelper.cancelNotifications(ENotificationType.IncomingCallSilentWithoutHeadsUp, manager)
    }
}
