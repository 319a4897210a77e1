package com.lanvino.common.briaapi.ipdiscoverability

import android.content.Intent
import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.util.Log

/**
 * The handshake of a client that asks for the Web API's address through push messaging
 * ("...://firebaseHandshake?token=<token>"). Answering needs a push server, which this client
 * does not name, so the request is only logged and left unhandled.
 */
class FirebaseHandshake(private val controller: WebApiController) {

    fun handleIntent(intent: Intent): Boolean {
        val data = intent.data ?: return false
        if (data.host != HANDSHAKE_HOST) return false
        Log.d(TAG, "Push handshake asked for; no push server to answer through")
        return false
    }

    private companion object {
        const val TAG = "FirebaseHandshake"
        const val HANDSHAKE_HOST = "firebaseHandshake"
    }
}
