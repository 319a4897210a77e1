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
        // the status notification now shows the accounts' registration
        ThreadExecutors.scheduleWork { BriaGraph.notificationStatus.setupNotification() }
    }
}
