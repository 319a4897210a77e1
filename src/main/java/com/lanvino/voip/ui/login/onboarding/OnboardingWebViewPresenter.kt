/*
 * Connects the onboarding web view screen to settings, the onboarding module, provisioning and
 * network state, and reports changes back as presenter events. onCreate attaches this presenter as
 * a weak observer of the onboarding module and subscribes to network events, and onDestroy undoes
 * both, so the two calls must stay paired. A network change becomes RELOAD_WEBVIEW when a network
 * is present, or NETWORK_DISCONNECTED carrying the failed-page HTML when it is not. Onboarding
 * module callbacks also become RELOAD_WEBVIEW. The screen queries the remaining methods
 * synchronously to decide what to load.
 */
package com.lanvino.voip.ui.login.onboarding

import android.text.TextUtils
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class OnboardingWebViewPresenter : AbstractPresenter(), OnboardingModule.IObserver {

    /**
     * Event types handled by the screen's onPresenterEvent; NETWORK_DISCONNECTED carries HTML as
     * its data, while RELOAD_WEBVIEW carries an optional URL.
     */
    enum class Events : IPresenterEventTypeEnum {
        NETWORK_DISCONNECTED,
        RELOAD_WEBVIEW
    }

    /**
     * Held so that onDestroy can dispose the network subscription started in onCreate.
     */
    private var networkDisposable: Disposable? = null
    // Local HTML page shown in the web view when there is no network.
    val failedPage: String
        get() = getResourcePage(R.raw.onboarding_failedtoconnect)


    /**
     * Each access reads from BriaGraph again rather than caching a value; the other getters below
     * work the same way.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings as ISettingsReader<ESetting>

    private val onboardingModule: OnboardingModule
        get() = BriaGraph.onboardingModule

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning as IProvisioning

    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver

    val loadingPage: String
        get() = getString(R.string.LocalConnectingHtmlPage)

    // Onboarding page URL with branding placeholders replaced.
    val urlToLoad: String
        get() {
            val networkUrl = settings.getStr(ESetting.UrlToOnboardingWebPage)
            return LocalString.getBrandedString(context, networkUrl)
        }

    override fun onCreate() {
        super.onCreate()
        onboardingModule.observable.attachWeakObserver(this)
        // Subscribing on the IO scheduler and observing on the main thread delivers each event on
        // the main thread, where the screen updates its views.
        networkDisposable = BriaGraph.networkStateReceiver.networkEventFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { Log.e(TAG, "Network event error", it) },
                        onComplete = {},
                        onNext = {
                            if (it.hasNetwork) {
                                firePresenterEvent(Events.RELOAD_WEBVIEW)
                            } else {
                                firePresenterEvent(Events.NETWORK_DISCONNECTED, failedPage)
                            }
                        }
                )
    }

    override fun onDestroy() {
        super.onDestroy()
        onboardingModule.observable.detachObserver(this)
        networkDisposable?.dispose()
    }

    fun attemptToLogIn(): Boolean {
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val url = settings.getStr(ESetting.ProvisioningServerUrl)

        // A login starts only when all three values are non-empty, and true tells the caller that
        // a login is under way.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(url)) {
            provisioning.logIn(username, password, url)
            return true
        }

        // Only whether the password is empty is logged, never its value. For example, username
        // "a", an empty password and url "x" return false and log "Password: <empty>".
        debug("[Onboarding] attemptToLogIn(): Parameters missing. \n" +
                "Username: $username\n" +
                "Password: ${if (TextUtils.isEmpty(password)) "<empty>" else "<hidden>"}\n" +
                "Server URL: $url")
        return false
    }

    // Reads a raw resource as text; returns an empty string on failure.
    private fun getResourcePage(errorRes: Int): String {
        var toReturn = ""
        try {
            // use closes the stream even when reading throws. The content is taken in one read
            // into a buffer sized by available() and decoded with the platform default charset.
            resources.openRawResource(errorRes).use { inputStream ->
                val b = ByteArray(inputStream.available())
                inputStream.read(b)
                toReturn = String(b)
            }
        } catch (e: IOException) {
            Log.e(TAG, "[Onboarding] getErrorPage(): Unable to get the error page.", e)
        }
        return toReturn
    }

    override fun onRegisterDeviceResult(result: Boolean) {
        // The result value is ignored. No URL is attached, so the screen either requests
        // registration again or, once registration is complete, loads urlToLoad.
        firePresenterEvent(Events.RELOAD_WEBVIEW)
    }

    override fun fireReloadWebView(url: String) {
        // The URL is passed as event data so that the screen loads it instead of urlToLoad.
        firePresenterEvent(Events.RELOAD_WEBVIEW, url)
    }

    fun checkNetworkAvailable():Boolean {
        // Reads the current network snapshot synchronously, unlike the event stream subscribed to
        // in onCreate.
        val networkEvent = networkStateReceiver.activeNetworkEvent
        return networkEvent.hasNetwork
    }

    fun waitingIDForOnboarding():Boolean {
       return onboardingModule.waitingIdForOnboarding()
   }

    /**
     * When this is on, the screen runs device registration before loading any onboarding page and
     * skips the stored-credential login.
     */
    fun isFeatureDeviceRegistration():Boolean {
        return settings.getBool(ESetting.FeatureDeviceRegistration)
    }

    fun handleRegisterDeviceId() {
        onboardingModule.registerDevice()
        return
    }

    fun handleOnboardingUrl(url :String) {
        onboardingModule.handleOnboardingUri(url)
        return
    }

    fun isFeatureLockedRotation():Boolean {
        return settings.getBool(ESetting.FeatureLockedRotationOnWebView)
    }

    fun isCompleteRegisterDeviceID():Boolean {
        return onboardingModule.isRegisterDeviceComplete()
    }


    companion object {

        private const val TAG = "OnboardingWebViewPresenter"
    }
}
