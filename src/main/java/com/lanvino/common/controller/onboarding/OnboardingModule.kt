package com.lanvino.common.controller.onboarding

import android.content.Context
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import java.util.UUID

/**
 * Onboarding of a new user through the onboarding web page: the registration of this device
 * (an identifier that the device keeps) and the URLs that the onboarding page navigates to.
 */
class OnboardingModule(context: Context) {

    interface IObserver {
        /** The device registration has finished, successfully or not. */
        fun onRegisterDeviceResult(result: Boolean)

        /** The onboarding web view is to load the given URL. */
        fun fireReloadWebView(url: String)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = mObservable

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Volatile
    private var registering = false

    /** Whether a device registration has been started and has not finished yet. */
    fun waitingIdForOnboarding(): Boolean = registering

    /** Whether this device has its registration identifier. */
    fun isRegisterDeviceComplete(): Boolean = preferences.getString(KEY_DEVICE_ID, null) != null

    /** Registers this device: gives it its identifier, once, and tells the observers. */
    fun registerDevice() {
        registering = true
        val result = try {
            if (!isRegisterDeviceComplete()) {
                preferences.edit().putString(KEY_DEVICE_ID, UUID.randomUUID().toString()).commit()
            } else {
                true
            }
        } finally {
            registering = false
        }
        Log.d(TAG, "registerDevice: $result")
        mObservable.notifyObservers { it.onRegisterDeviceResult(result) }
    }

    /**
     * A URL that the onboarding page navigates to. Web pages load in the web view itself; the
     * web view does not load other URLs, and these are only logged.
     */
    fun handleOnboardingUri(url: String) {
        Log.d(TAG, "handleOnboardingUri: $url")
    }

    companion object {
        private const val TAG = "OnboardingModule"
        private const val PREFERENCES_NAME = "onboarding"
        private const val KEY_DEVICE_ID = "device_id"

        /** Extra / saved state key: the account has reached its limit of activated devices. */
        const val DEVICE_ACTIVATION_LIMIT = "DEVICE_ACTIVATION_LIMIT"
    }
}
