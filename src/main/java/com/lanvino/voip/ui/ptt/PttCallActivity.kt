package com.lanvino.voip.ui.ptt

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/** Leaves push-to-talk for a regular (two-way) call with the peer. */
object PttCallActivity {
    private const val TAG = "PttCallActivity"

    /** Ends the push-to-talk session and calls the SIP URI from the default account. */
    fun startTwoWayCall(sipUri: String) {
        Log.d(TAG, "Starting two-way call.")
        BriaGraph.pttConversations.terminateSession()
        BriaGraph.phoneCtrl.call(sipUri, null as Account?, "")
    }
}
