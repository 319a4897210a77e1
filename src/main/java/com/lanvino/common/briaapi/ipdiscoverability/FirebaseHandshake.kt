/*
 * Handles the push-messaging handshake link. handleIntent checks the link's host, its token and
 * the configured push server. It then posts the token and the controller's server address to that
 * server on a background thread, and returns right away.
 */
package com.lanvino.common.briaapi.ipdiscoverability

import android.content.Intent
import android.text.TextUtils
import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

/**
 * The handshake of a client that asks for the Web API's address through push messaging
 * ("...://firebaseHandshake?token=<token>"): the address goes to the push server (PushServerUrl),
 * which pushes it to the client's token.
 */
class FirebaseHandshake(private val controller: WebApiController) {

    /**
     * False means the intent was not taken: it has no data, the host differs, or the token or push
     * server setting is empty.
     */
    fun handleIntent(intent: Intent): Boolean {
        val data = intent.data ?: return false
        val token = data.getQueryParameter(TOKEN_PARAMETER)
        val pushServer = BriaGraph.settings.getStr(ESetting.PushServerUrl)
        if (data.host != HANDSHAKE_HOST || token.isNullOrEmpty() || TextUtils.isEmpty(pushServer)) return false
        // Form-encoded POST with token and address fields; the address is read at this moment.
        val request = Request.Builder().url(pushServer)
            .post(FormBody.Builder().add(TOKEN_PARAMETER, token).add(ADDRESS_PARAMETER, controller.getServerIp()).build())
            .build()
        // The network call must not run on the calling thread. Its outcome is only logged, so true
        // below does not mean the push server was reached.
        thread(name = TAG) {
            try {
                val response = OkHttpClient().newCall(request).execute()
                // Closing the body releases the connection; the answer's content is not used.
                response.body()?.close()
                Log.d(TAG, "Push server answered ${response.code()}")
            } catch (e: Exception) {
                // Network and URL failures end here and are only logged.
                Log.e(TAG, "Sending the address to the push server failed", e)
            }
        }
        return true
    }

    private companion object {
        const val TAG = "FirebaseHandshake"
        const val HANDSHAKE_HOST = "firebaseHandshake"
        const val TOKEN_PARAMETER = "token"
        const val ADDRESS_PARAMETER = "address"
    }
}
