package com.lanvino.common.notification

import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository

/** What the message notifications share: the Do Not Disturb check, and their sound and vibration. */
object NotificationMessagesHelper {

    /** Whether the own presence is Do Not Disturb. */
    @JvmStatic
    fun isPresenceStatusDnd(ownPresenceManager: OwnPresenceManager, ownPresenceRepository: OwnPresenceRepository): Boolean =
        ownPresenceManager.presence.status == EPresenceStatus.DoNotDisturb

    /**
     * The message sound (raw/im_sound, as on the messages' channel) and the default vibration;
     * neither while the own presence is Do Not Disturb.
     */
    @JvmStatic
    fun setSoundAndVibration(builder: NotificationCompat.Builder, ownPresenceManager: OwnPresenceManager, context: Context) {
        if (ownPresenceManager.presence.status == EPresenceStatus.DoNotDisturb) return
        builder.setSound(Uri.parse("android.resource://" + context.packageName + "/raw/" + "im_sound"))
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
    }
}
