package com.lanvino.common.push.fcm

import com.google.firebase.messaging.RemoteMessage

/**
 * A one-line description of a push message for the log: sender, id, priority and data payload.
 */
fun messageToString(remoteMessage: RemoteMessage): String =
        "from=${remoteMessage.from}, id=${remoteMessage.messageId}, priority=${remoteMessage.priority}, " +
                "sent=${remoteMessage.sentTime}, data=${remoteMessage.data}"
