package com.lanvino.common.briaapi.ipdiscoverability

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

/**
 * Tells a client application where the Web API listens: a Web API link
 * ("...://handshake?callback=<uri>") is answered by opening the callback uri with the server's
 * address added as the "address" parameter.
 */
class IntentHandshake(private val controller: WebApiController) {

    fun handleIntent(intent: Intent, activity: Activity): Boolean {
        val data = intent.data ?: return false
        val callback = data.getQueryParameter(CALLBACK_PARAMETER)
        if (data.host != HANDSHAKE_HOST || callback.isNullOrEmpty()) return false
        val answer = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(callback).buildUpon().appendQueryParameter(ADDRESS_PARAMETER, controller.getServerIp()).build()
        )
        if (!AndroidUtils.canHandleIntent(answer, activity)) {
            Log.w(TAG, "No application handles the handshake callback")
            return false
        }
        activity.startActivity(answer)
        return true
    }

    private companion object {
        const val TAG = "IntentHandshake"
        const val HANDSHAKE_HOST = "handshake"
        const val CALLBACK_PARAMETER = "callback"
        const val ADDRESS_PARAMETER = "address"
    }
}
