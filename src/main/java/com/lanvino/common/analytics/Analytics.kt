/*
 * Routes app analytics through one Firebase Analytics entry point that does nothing until init
 * supplies the Application and Settings. Every event goes through sendEvent. That method requires
 * both the Firebase feature flag and the app analytics setting, then logs the event on a
 * ThreadExecutors worker. The FirebaseAnalytics instance is fetched again on each access rather
 * than cached, so a flag change applies to the next call. The nested objects SubscriptionFlow,
 * UiInteraction and HardButton fix the event names and bundle keys for their areas, and all of
 * them end in the public send overloads.
 */
package com.lanvino.common.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

/**
 * Sends app events and user properties to Firebase Analytics, when the feature and app analytics
 * are enabled in the settings.
 */
object Analytics {
    private const val TAG = "Analytics"

    /**
     * Both stay null until init runs. With settings null, the feature check in the getter below
     * fails first, so calls made too early are dropped as if the feature were off.
     */
    private var application: Application? = null
    private var settings: Settings? = null

    @JvmStatic
    fun init(application: Application, settings: Settings) {
        Analytics.application = application
        Analytics.settings = settings
    }

    /**
     * Recomputed on every read. The feature flag is checked before the application, and the
     * library's shared instance is fetched only when both pass, so a null here means the caller's
     * operation is silently skipped.
     */
    private val firebaseAnalytics: FirebaseAnalytics?
        get() {
            if (settings?.getBool(ESetting.FeatureFirebaseAnalytics) != true) {
                Log.d(TAG, "feature firebase analytics is disabled")
                return null
            }
            if (application == null) {
                Log.e(TAG, "Not yet initialized.")
                return null
            }
            return FirebaseAnalytics.getInstance(checkNotNull(application))
        }

    /**
     * Checks only the Firebase feature flag and init state; the separate EnableAppAnalytics
     * setting is checked later, in sendEvent.
     */
    @JvmStatic
    fun isAvailable(): Boolean = firebaseAnalytics != null

    /**
     * send a simple counter event
     * @param event: event name, e.g. one of com.google.firebase.analytics.FirebaseAnalytics.Event.*
     */
    @JvmStatic
    fun send(event: String) {
        sendEvent(event, null)
    }

    /**
     * send event with custom text data, e.g. button clicked with name storage
     * @param event: event name, e.g. one of com.google.firebase.analytics.FirebaseAnalytics.Event.*
     */
    @JvmStatic
    fun send(event: String, dataKey: String, textData: String) {
        // Bundle(1) sizes the bundle for its single entry; e.g. send("select_item", "name",
        // "storage") logs select_item with name=storage.
        sendEvent(event, Bundle(1).apply { putString(dataKey, textData) })
    }

    @JvmStatic
    fun send(event: String, dataKey: String, intData: Int) {
        sendEvent(event, Bundle(1).apply { putInt(dataKey, intData) })
    }

    @JvmStatic
    fun send(event: String, bundleData: Bundle) {
        sendEvent(event, bundleData)
    }

    /**
     * set user property
     * @param propKey: property name, e.g. one of FirebaseAnalytics.UserProperty.*
     * @param propValue: property value
     */
    @JvmStatic
    fun setUserProperty(propKey: String, propValue: String?) {
        // Any Throwable from the library is handed to CrashInDebug instead of propagating to the
        // caller.
        try {
            firebaseAnalytics?.setUserProperty(propKey, propValue)
        } catch (e: Throwable) { CrashInDebug.with(TAG, e) }
    }

    /**
     * Sets the current screen name, which specifies the current visual context in your app.
     *
     * @param activity      The current Activity to log as a screen.
     * @param screenName    Screen name to log.
     * @param screenClass   Screen class name to log.
     */
    @JvmStatic
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClass: String?) {
        try {
            firebaseAnalytics?.setCurrentScreen(activity, screenName, screenClass)
        } catch (e: Throwable) { CrashInDebug.with(TAG, e) }
    }

    //----------------------------------------------------------------------------------------------
    // Events
    //----------------------------------------------------------------------------------------------

    object SubscriptionFlow {
        /**
         * Each step is logged as the same subscription_flow event, told apart only by its item_id
         * value.
         */
        fun subscriptionScreenShown() {
            send(EVENT, "item_id", "subscription_screen_shown")
        }

        fun alreadySubscribed() {
            send(EVENT, "item_id", "already_subscribed")
        }

        fun yearlyFlowSelected() {
            send(EVENT, "item_id", "yearly_flow_selected")
        }

        fun monthlyFlowSelected() {
            send(EVENT, "item_id", "monthly_flow_selected")
        }

        @JvmStatic
        fun ctrlNotReady() {
            send(EVENT, "item_id", "ctrl_not_ready")
        }

        fun googlePlayBillingPurchaseNotReady(code: Int) {
            // The code becomes part of the item_id, so code 7 logs purchase_not_ready_7 and each
            // distinct code appears as its own value.
            send(EVENT, "item_id", "purchase_not_ready_$code")
        }

        fun googlePlayBillingClientFlowStarted() {
            send(EVENT, "item_id", "billing_client_flow_started")
        }

        fun googlePlayBillingClientFlowFailed() {
            send(EVENT, "item_id", "billing_client_flow_failed")
        }

        fun googlePlayBillingPurchaseUpdateError(code: Int) {
            send(EVENT, "item_id", "purchase_update_error_$code")
        }

        fun googlePlayBillingPurchaseSuccess() {
            send(EVENT, "item_id", "purchase_update_success")
        }

        val EVENT get() = "subscription_flow"
    }

    object UiInteraction {
        /**
         * Logs a select_content event carrying type as content_type and target as item_id.
         */
        fun logInteraction(type: String, target: String) {
            val bundle = Bundle()
            bundle.putString("content_type", type)
            bundle.putString("item_id", target)
            Analytics.send(
                event = "select_content",
                bundleData = bundle
            )
        }
    }

    object HardButton {
        fun logHeadsetPtt() {
            log("hon_headset_ptt")
        }

        /**
         * Sends one hard_button event per button. Each enum name is lowercased with Locale.ROOT,
         * so the result does not depend on the device language, then prefixed; a button named FOO
         * logs aina_foo. An empty set logs nothing.
         */
        fun logAina(buttons: Set<IAinaPttVoiceResponder.Button>) {
            buttons.map { it.name.lowercase(Locale.ROOT) }
                .map { "aina_$it" }
                .forEach(::log)
        }

        private fun log(button: String) {
            val bundle = Bundle()
            bundle.putString("name", button)
            Analytics.send(
                event = "hard_button",
                bundleData = bundle
            )
        }
    }

    /**
     * Both the feature flag (via isAvailable) and EnableAppAnalytics must be true, and a null
     * settings reference fails both checks. The getter is read again on the worker thread, so if
     * the feature is switched off between scheduling and running, the event is dropped there.
     */
    private fun sendEvent(event: String, bundle: Bundle?) {
        if (isAvailable() && settings?.getBool(ESetting.EnableAppAnalytics) == true) {
            ThreadExecutors.scheduleWork(Runnable { firebaseAnalytics?.logEvent(event, bundle) })
        } else {
            Log.d(TAG, "app analytics is disabled")
        }
    }
}
