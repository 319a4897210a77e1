/*
 * Listens for screen-off and screen-on broadcasts from construction until shutdown(). On screen
 * off, it stops capture for the active call if that call is sending video and remembers its id. On
 * screen on, it restarts capture only if the active call still has that id and is a video call,
 * then clears the id either way.
 */
package com.lanvino.common.videocall

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Stops sending the camera's video while the screen is off, and sends it again when the screen
 * comes back on (only for the video it stopped).
 */
class BlockSendingOfVideoWhenScreenIsOff(private val application: Application) {
    /**
     * NO_CALL (-1) means nothing was stopped; matching the id keeps a later call from having
     * capture restarted.
     */
    private var stoppedCallId = NO_CALL

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val callsApi = BriaGraph.phoneCtrl.callsApi
            val active = callsApi.activeCall
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> if (active != null && active.isSendingVideo) {
                    Log.d(TAG, "Screen off: stop sending video of call ${active.callId}")
                    callsApi.stopCapture()
                    stoppedCallId = active.callId
                }
                Intent.ACTION_SCREEN_ON -> {
                    if (active != null && active.callId == stoppedCallId && active.isVideo) {
                        Log.d(TAG, "Screen on: send video of call ${active.callId} again")
                        callsApi.startCapture()
                    }
                    stoppedCallId = NO_CALL
                }
            }
        }
    }

    init {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        // Call shutdown() exactly once, since unregistering a receiver that is not registered
        // throws.
        application.registerReceiver(receiver, filter)
    }

    fun shutdown() {
        application.unregisterReceiver(receiver)
    }

    private companion object {
        const val TAG = "BlockSendingOfVideo"
        const val NO_CALL = -1
    }
}
