/*
 * Handles Firebase Cloud Messaging callbacks: each incoming message is recorded as an app entry
 * point, logged, then handed with this service as context to PushMessageHelper.consume, while a
 * refreshed token is handed to PushMessageHelper.savePushToken.
 */
package com.lanvino.common.push.fcm

import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.push.PushMessageHelper
import com.lanvino.common.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMMessageReceiverService : FirebaseMessagingService() {
    companion object {
        private val TAG = "FCMMessageReceiverService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        EntryPointTracker.track("FCMMessageReceiverService")
        Log.d(TAG, "FCM message - onMessageReceived: ${messageToString(remoteMessage)}")
        PushMessageHelper.consume(remoteMessage, this)
    }

    override fun onNewToken(s: String) {
        // Only the fact of the change is logged, never the token value.
        Log.w(TAG, "FCM token changed")
        PushMessageHelper.savePushToken(this, s)
    }
}
