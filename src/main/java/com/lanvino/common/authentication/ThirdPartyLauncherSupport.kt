/*
 * Answers a launcher's login intent by reading the stored provisioning username, password and
 * server URL from the settings and passing them to the provisioning login. The intent itself is
 * only used for its action in the log.
 */
package com.lanvino.common.authentication

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Login on request of a third-party launcher (the "custom.intent.action.LOGIN" intent): logs in to
 * the provisioning server with the stored provisioning credentials.
 */
class ThirdPartyLauncherSupport(private val activity: Activity) {

    fun handleIntent(intent: Intent) {
        val settings = BriaGraph.settings
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val url = settings.getStr(ESetting.ProvisioningServerUrl)
        // If any of the three values is empty or missing, the login stops with just a warning, so
        // the provisioning login is never called with partial credentials.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(url)) {
            Log.w(TAG, "handleIntent(${intent.action}): no stored provisioning credentials; not logging in")
            return
        }
        Log.d(TAG, "handleIntent(${intent.action}): logging in")
        BriaGraph.provisioning.logIn(username, password, url)
    }

    private companion object {
        const val TAG = "ThirdPartyLauncherSupport"
    }
}
