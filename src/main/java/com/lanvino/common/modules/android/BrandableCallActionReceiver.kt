package com.lanvino.common.modules.android

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Receives the call action of the brand ("<application id>.action.CALL", the number in the data
 * as tel: or sip:) that other apps holding the call permission broadcast, and places the call on
 * the primary account.
 */
class BrandableCallActionReceiver(private val application: Application) {
    private val action = application.packageName + ".action.CALL"

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val number = intent.data?.schemeSpecificPart
            Log.d(TAG, "Call action for $number")
            if (!number.isNullOrEmpty()) {
                BriaGraph.phoneCtrl.call(number, null, "")
            }
        }
    }

    init {
        val filter = IntentFilter(action)
        filter.addDataScheme("tel")
        filter.addDataScheme("sip")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Manifest.permission.CALL_PHONE, null, Context.RECEIVER_EXPORTED)
        } else {
            application.registerReceiver(receiver, filter, Manifest.permission.CALL_PHONE, null)
        }
    }

    fun shutdown() {
        application.unregisterReceiver(receiver)
    }

    private companion object {
        const val TAG = "BrandableCallActionReceiver"
    }
}
