package com.lanvino.common.notification

import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.lanvino.common.R

/**
 * The groups under which the app's notification channels are listed in the system's notification
 * settings. The groups are registered with the system when this is made, so channels may name them.
 */
class NotificationChannelGroups(context: Context) {

    /** One group: its id, and its name as the system settings show it. */
    class Group(val groupId: String, val name: CharSequence)

    val incomingCalls = Group("incoming_calls", context.getString(R.string.tNotificationChannelIncomingCallsTitle))

    val messaging = Group("messaging", context.getString(R.string.tNotificationGroupMessagingTitle))

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            for (group in listOf(incomingCalls, messaging)) {
                manager.createNotificationChannelGroup(NotificationChannelGroup(group.groupId, group.name))
            }
        }
    }
}
