package com.lanvino.common.modules.android

import android.content.Intent
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log

/**
 * Brings up the call activity when a call starts. Started once the SIP stack is up; starting it
 * again does nothing. A call that rings in is brought up by its notification instead.
 */
class CallActivityStarter {
    @Volatile
    private var started = false

    private val callsListener = object : CallsApiAdapter() {
        override fun onNewCall(newCall: CallInfo, first: Boolean) {
            if (newCall.isIncoming) return
            Log.d(TAG, "Starting the call activity for $newCall")
            showCallActivity()
        }
    }

    /** Brings up the call activity (its screen shows the calls in progress). */
    fun showCallActivity() {
        val intent = Intent(BriaGraph.application, ModuleClassFinder.instance.callActivityClass)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("AVOID_WIZARD", true)
        BriaGraph.application.startActivity(intent)
    }

    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        BriaGraph.phoneCtrl.callsApi.addListener(callsListener)
        Log.d(TAG, "Call activity starter started")
    }

    private companion object {
        const val TAG = "CallActivityStarter"
    }
}
