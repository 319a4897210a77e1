package com.lanvino.common.controller.onboarding

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Onboarding of a new user through the onboarding web page: the registration of this device with
 * the onboarding server, and the links that the onboarding page hands to the app.
 */
class OnboardingModule(private val context: Context) {

    interface IObserver {
        /** The device registration has finished, successfully or not. */
        fun onRegisterDeviceResult(result: Boolean)

        /** The onboarding web view is to load the given URL. */
        fun fireReloadWebView(url: String)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = mObservable

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var registering = false

    /** Whether a device registration has been started and has not finished yet. */
    fun waitingIdForOnboarding(): Boolean = registering

    /** Whether the onboarding server has registered this device. */
    fun isRegisterDeviceComplete(): Boolean = preferences.getString(KEY_DEVICE_ID, null) != null

    /**
     * Registers this device with the onboarding server: posts its id (the one the provisioning
     * login sends) to the onboarding page's address, once. The observers get the result on the
     * main thread.
     */
    fun registerDevice() {
        if (registering) return
        if (isRegisterDeviceComplete()) {
            mObservable.notifyObservers { it.onRegisterDeviceResult(true) }
            return
        }
        registering = true
        val url = LocalString.getBrandedString(context, BriaGraph.settings.getStr(ESetting.UrlToOnboardingWebPage))
        ThreadExecutors.scheduleWork {
            val deviceId = Utils.System.getHashedDeviceId(context)
            val result = try {
                val connection = Factories.getHttpClientFactory().newHttpConnection(URL(url))
                val body = ("uuid=" + URLEncoder.encode(deviceId, "UTF-8")).toByteArray()
                connection.setRequestMethod("POST")
                connection.setDoOutput(true)
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                val code = connection.responseCode
                connection.disconnect()
                code == HttpURLConnection.HTTP_OK
            } catch (e: Exception) {
                Log.e(TAG, "registerDevice: $e")
                false
            }
            if (result) {
                preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit()
            }
            Log.d(TAG, "registerDevice: $result")
            mainHandler.post {
                registering = false
                mObservable.notifyObservers { it.onRegisterDeviceResult(result) }
            }
        }
    }

    /**
     * A link that the onboarding page hands to the app (a web view loads web pages itself). A
     * link carrying the user's credentials (username, password and, optionally, url: the
     * provisioning address) logs the user in; one carrying only a url has the web view load it.
     *
     * @return whether the link was an onboarding login
     */
    fun handleOnboardingUri(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!uri.isHierarchical) return false
        val username = uri.getQueryParameter("username")
        val password = uri.getQueryParameter("password")
        val serverUrl = uri.getQueryParameter("url")
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
            if (!serverUrl.isNullOrEmpty()) mObservable.notifyObservers { it.fireReloadWebView(serverUrl) }
            return false
        }
        BriaGraph.provisioning.logIn(username, password, serverUrl ?: BriaGraph.settings.getStr(ESetting.ProvisioningServerUrl))
        return true
    }

    companion object {
        private const val TAG = "OnboardingModule"
        private const val PREFERENCES_NAME = "onboarding"
        private const val KEY_DEVICE_ID = "device_id"

        /** Extra / saved state key: the account has reached its limit of activated devices. */
        const val DEVICE_ACTIVATION_LIMIT = "DEVICE_ACTIVATION_LIMIT"
    }
}
