package com.lanvino.common.authentication

import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.util.Log
import java.util.concurrent.ScheduledExecutorService

/**
 * Login by the device's biometric authentication (Android BiometricPrompt), when the user has
 * turned it on and the device can do it.
 */
class BiometricAuthentication(
    private val settings: Settings,
    private val systemServices: SystemServices,
    private val executor: ScheduledExecutorService,
    private val getString: (Int) -> String
) {

    enum class AuthenticationResult {
        Success,
        Failure
    }

    /**
     * Whether the dialog can be shown: the setting is on, the device has a secure lock screen and
     * biometrics that can authenticate.
     */
    fun canShowBiometricAuthenticationDialog(): Boolean {
        if (!settings.getBool(ESetting.EnableBiometricAuthentication)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (!systemServices.keyguardManager.isDeviceSecure) return false
        val context = com.lanvino.common.modules.BriaGraph.application
        val biometricManager = context.getSystemService(BiometricManager::class.java) ?: return false
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Shows the system biometric dialog; authenticationFinished is called on the executor's
     * thread with Success, or with Failure when the user cancels or authentication fails for good.
     */
    fun showBiometricAuthenticationDialog(activity: Activity, authenticationFinished: (AuthenticationResult) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            authenticationFinished(AuthenticationResult.Failure)
            return
        }
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle(getString(R.string.tLoginUseBiometricAuthentication))
            .setNegativeButton(activity.getString(android.R.string.cancel), executor) { _, _ ->
                authenticationFinished(AuthenticationResult.Failure)
            }
            .build()
        prompt.authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                authenticationFinished(AuthenticationResult.Success)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                Log.d(TAG, "Biometric authentication error $errorCode: $errString")
                authenticationFinished(AuthenticationResult.Failure)
            }
        })
    }

    private companion object {
        const val TAG = "BiometricAuthentication"
    }
}
