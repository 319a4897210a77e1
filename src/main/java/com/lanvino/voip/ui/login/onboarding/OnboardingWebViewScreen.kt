/*
 * Shows the onboarding flow in a web view and chooses the first content in onCreate: a
 * provisioning login when credentials are stored, a toast while a device ID is awaited, the
 * onboarding URL, or the local failed page. Web view observables drive the progress bar and pass
 * overridden URLs to the presenter, but only when a network is present. Presenter events are
 * received between subscribe in onStart and unsubscribe in onStop, and they reload or replace the
 * page. onDestroy restores the orientation set in onCreate and then destroys the presenter.
 */
package com.lanvino.voip.ui.login.onboarding

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.ui.webview.CpcWebView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewPresenter.Events

@Layout(R.layout.onboarding_web_view_screen)
class OnboardingWebViewScreen : AbstractScreen<OnboardingWebViewPresenter>() {

    @InjectView(R.id.onboarding_web_view_screen_web_view)
    internal var mWebView: CpcWebView? = null

    @InjectView(R.id.onboarding_web_view_screen_progress_bar)
    protected var mProgressBar: ProgressBar? = null

    private val TAG = "OnboardingWebViewScreen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Orientation is locked only under this feature, and onDestroy resets it under the same
        // check.
        if(presenter.isFeatureLockedRotation())
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED


        mWebView?.getLoadPageStartedObservable()?.subscribe {
            // The spinner appears only when a network is present, so loading the offline page does
            // not show it.
            if(presenter.checkNetworkAvailable()) {
                mProgressBar?.visibility = View.VISIBLE
            }
        }
        mWebView?.getLoadPageFinishedObservable()?.subscribe {
            mProgressBar?.visibility = View.GONE
        }
        mWebView?.getOverrideUrlObservable()?.subscribe {
            // When offline, the navigation is replaced by the local failed page and the spinner is
            // hidden. When online, the URL goes to the onboarding module.
            if (!presenter.checkNetworkAvailable()) {
                Log.i(TAG, "override url not possible, don't have networking")
                mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
                mProgressBar?.visibility = View.GONE
            }
            else {
                presenter.handleOnboardingUrl(it)
            }
        }

        //Check device registration flag
        val featureDeviceRegistration = presenter.isFeatureDeviceRegistration()

        //Check device activation limit
        val hasDeviceActivationLimit = if (savedInstanceState?.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT) == true)
            // A saved state that merely contains the key counts as the limit being reached,
            // whatever value it stores.
            true
        else if (activity?.intent?.extras?.get(OnboardingModule.DEVICE_ACTIVATION_LIMIT) != null)
            // Otherwise the intent extra decides: a non-null extra is cast to Boolean, so an extra
            // of false yields false.
            activity?.intent?.extras?.get(OnboardingModule.DEVICE_ACTIVATION_LIMIT) as Boolean
        else
            false

        // attemptToLogIn comes last because it starts a login as a side effect. It runs only when
        // online with device registration off, and a false result falls through to the next
        // branch.
        if(presenter.checkNetworkAvailable() && !featureDeviceRegistration && presenter.attemptToLogIn()) {
            Log.i(TAG, "We have already stored username/password, trigger provisioning login")
        }
        else if(!hasDeviceActivationLimit && presenter.checkNetworkAvailable()){
            // While a device ID is awaited, only a toast is shown and nothing is loaded.
            if(presenter.waitingIDForOnboarding()) {
                toastShort(R.string.tRegisterDeviceIdMessage)
            }
            else {
                Log.i(TAG, "Start to load url= " + presenter.urlToLoad)
                reloadWebView(presenter.urlToLoad)
            }
        }
        else {
            // Reached when the activation limit is set or there is no network.
            Log.i(TAG, "Have device activation limit or dont have networking")
            mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
        }
    }

    override fun getPresenterClass(): Class<OnboardingWebViewPresenter> {
        return OnboardingWebViewPresenter::class.java
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Paired with unsubscribe in onStop.
        presenter.subscribe(this)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        // Uses the same feature check as onCreate, so the orientation is reset only when it was
        // locked.
        if(presenter.isFeatureLockedRotation())
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when {
            event.type is Events -> when (event.type as Events) {
                Events.RELOAD_WEBVIEW -> {
                    // With device registration on and not yet complete, registration is requested
                    // instead of loading a page. Its result fires RELOAD_WEBVIEW again, which
                    // loads a page once isCompleteRegisterDeviceID returns true.
                    if (presenter.isFeatureDeviceRegistration() && !presenter.isCompleteRegisterDeviceID()) {
                        presenter.handleRegisterDeviceId()
                    }
                    else {
                        // Null or empty data falls back to urlToLoad, as happens with the event
                        // fired after a device registration result.
                        val url = event.data as String?
                        val toLoad = if (TextUtils.isEmpty(url)) presenter.urlToLoad else url!!
                        reloadWebView(toLoad)
                    }
                }
                Events.NETWORK_DISCONNECTED -> {
                    mProgressBar?.visibility = View.GONE
                    toastShort(R.string.tNoDataNetworkAvailable)
                    // Here the data is the failed-page HTML sent by the presenter.
                    mWebView?.loadDataWithBaseURL(null, event.data as String, "text/html", "UTF-8", null)
                }
            }
        }
    }

    fun reloadWebView(url : String) {
        // History and cache are cleared so that back navigation and cached responses from earlier
        // pages do not carry over to the new URL.
        mWebView?.clearHistory()
        mWebView?.clearCache(true)
        mWebView?.loadUrl(url)
        Log.i(TAG, "reload web view with url = " + url)
    }

    override fun onNewConfig(savedInstanceState: Bundle?) {
        super.onNewConfig(savedInstanceState)
        // Device activation limit reached: show the failed page
        if(savedInstanceState?.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT) == true) {
            mWebView?.loadDataWithBaseURL(null, presenter.failedPage, "text/html", "UTF-8", null)
        }
    }

    override fun getTitle(): String {
        return ""
    }
}
