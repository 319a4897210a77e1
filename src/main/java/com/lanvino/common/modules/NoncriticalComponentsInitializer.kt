package com.lanvino.common.modules

import android.app.Application
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

/**
 * Starts, once the SDK is initialized, the components that nothing waits for.
 */
object NoncriticalComponentsInitializer {
    private const val TAG = "NoncriticalComponentsInitializer"

    fun initialize(application: Application, sipPhoneAndroid: SipPhoneAndroid) {
        Log.d(TAG, "initialize")
        // messages, room events and files come from the SDK from now on: their handlers are there
        BriaGraph.chatApi
        BriaGraph.fileTransfer
        // the status notification now shows the accounts' registration
        ThreadExecutors.scheduleWork { BriaGraph.notificationStatus.setupNotification() }
        // push-to-talk (its service and conversations) with the Aina device
        BriaGraph.ainaPttVoiceResponderAdapter.ensureStarted()
        // what comes by push: the Stretto notifications, chat messages; this device at the push server
        BriaGraph.strettoNotificationService.ensureServiceStarted()
        BriaGraph.pushChatApi
        BriaGraph.pushServerClient
        // the remote debug notification follows the help desk session from now on
        BriaGraph.notificationRemoteDebug
        BriaGraph.shortcutManager.start()
        // BroadWorks follows the accounts' registration from now on (it takes the XSI credentials then)
        BriaGraph.broadWorksModule
    }
}
