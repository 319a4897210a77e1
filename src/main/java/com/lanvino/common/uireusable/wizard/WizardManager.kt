/*
 * Decides which first-run wizard screens to show, and in what order, from granted permissions,
 * stored settings, billing availability, license state, the EULA resource and a paired
 * push-to-talk device. getScreens reads these inputs fresh on each call and appends screens in a
 * fixed sequence, so list order is display order. What's New completion is tracked by storing the
 * app version code, which setWhatsNewComplete writes and getScreens compares against.
 */
package com.lanvino.common.uireusable.wizard

import android.Manifest
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.billing.BillingUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderAdapter
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils

class WizardManager(
    private val context: Context,
    private val settings: ISettings<ESetting>,
    private val permissionChecker: PermissionChecker,
    private val ainaPttVoiceResponderAdapter: AinaPttVoiceResponderAdapter
) {
    /**
     * Screen identifiers returned by getScreens; display order comes from the append sequence
     * there, not from the order declared here.
     */
    enum class Screen {
        WIZARD_EULA,
        SUBSCRIPTION_PHONE_STATE,
        WIZARD_DOZE,
        WIZARD_CALL_HEAD,
        WHATS_NEW,

        // subscription only screens
        WIZARD_SUBSCRIPTION_INTRO,
        WIZARD_SUBSCRIPTION,

        WIZARD_LOCATION_SERVICES,
        WIZARD_DATA_COLLECTION,

        WIZARD_PHONE_STATE,
        WIZARD_MICROPHONE_PERMISSION
    }

    /**
     * Builds a new list on each call; an empty list means no wizard screen is needed.
     */
    fun getScreens(): List<Screen> {
        val res = arrayListOf<Screen>()

        val havePhoneStatePermission = permissionChecker.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
        val eulaAccepted = settings.getBool(ESetting.EulaAccepted)
        val haveEula = !AndroidUtils.isRawResourceEmpty(context, R.raw.eula)
        val dozeModeNeverShow = settings.getBool(ESetting.DozeModeNeverShow)
        val microphonePermissionNeverShow = settings.getBool(ESetting.MicrophonePermissionNeverShow)
        val callHeadNeverShow = settings.getBool(ESetting.CallHeadNeverShow)
        val subscriptionLicensing = BillingUtils.isBillingAvailable() && settings.getBool(ESetting.FeatureSubscriptionLicensing)
        val subscribed = settings.getBool(ESetting.BillingWasSubscribed)
        val backdoor = settings.getBool(ESetting.WizardBackdoor)

        // At most one phone-state screen variant is added, chosen by whether subscription
        // licensing is active; neither is added once READ_PHONE_STATE is granted.
        if (subscriptionLicensing) {
            if (!havePhoneStatePermission) {
                res.add(Screen.SUBSCRIPTION_PHONE_STATE)
            }
        } else {
            if (!havePhoneStatePermission) {
                res.add(Screen.WIZARD_PHONE_STATE)
            }
        }

        // With the backdoor set, the result holds at most the phone-state screen, and every later
        // check, including EULA and subscription, is skipped.
        if (backdoor) {
            return res
        }

        // Unlicensed users who never subscribed get the intro plus the subscription screen;
        // licensed or previously subscribed users get only the intro, and only until the EULA is
        // accepted.
        if (subscriptionLicensing) {
            if (!BriaGraph.licenseController.isLicensed && !subscribed) {
                res.add(Screen.WIZARD_SUBSCRIPTION_INTRO)
                res.add(Screen.WIZARD_SUBSCRIPTION)
            } else if (!eulaAccepted) {
                res.add(Screen.WIZARD_SUBSCRIPTION_INTRO)
            }
        }

        // The standalone EULA screen is added only without subscription licensing, and only when
        // the raw eula resource has content.
        if (!eulaAccepted && !subscriptionLicensing && haveEula) {
            res.add(Screen.WIZARD_EULA)
        }
        // Only ask for battery optimizations if we have the permission and haven't chosen to never show.
        // Also don't show if already in doze mode whitelist
        if (permissionChecker.isPermissionGranted(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            && !dozeModeNeverShow
            && !AndroidUtils.checkDozeModeWhitelist(context)) {
            res.add(Screen.WIZARD_DOZE)
        }

        // Don't show the call head dialog if the user has permanently declined or the required permissions are currently granted.
        val checkCallHeadsPermission = permissionChecker.specialPermissions.canDrawOverlays()
        // Added when overlays are not allowed, the user has not opted out and the device is not a
        // Chromebook; the log lines run only in that case.
        if (!checkCallHeadsPermission && !callHeadNeverShow && !Utils.System.isChromebook(context)) {
            Log.i(TAG, "WIZARD_CALL_HEAD: eval_start")
            Log.i(TAG, "checkCallHeadsPermission(): $checkCallHeadsPermission")
            Log.i(TAG, "neverShowCallHead: $callHeadNeverShow")
            Log.i(TAG, "Utils.System.isChromebook(getContext()): ${Utils.System.isChromebook(context)}")
            res.add(Screen.WIZARD_CALL_HEAD)
            Log.i(TAG, "WIZARD_CALL_HEAD: eval_stop")
        }

        if (!permissionChecker.isPermissionGranted(Manifest.permission.RECORD_AUDIO) && !microphonePermissionNeverShow) {
            res.add(Screen.WIZARD_MICROPHONE_PERMISSION)
        }

        // Added only when a feature needs location. Example: fine location denied, no opt-out, GPS
        // header off, push-to-talk on but no paired device gives no screen.
        if (!permissionChecker.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && !settings.getBool(ESetting.LocationServiceNeverShow)) {
            val addGpsSipHeader = settings.getBool(ESetting.FeatureAddGpsSipHeader)
            val pttPaired = settings.getBool(ESetting.FeaturePushToTalk) && ainaPttVoiceResponderAdapter.deviceIsPaired()
            if (addGpsSipHeader || pttPaired) {
                res.add(Screen.WIZARD_LOCATION_SERVICES)
            }
        }

        val provisioning = settings.getBool(ESetting.FeatureProvisioning)
        val dataCollectionComplete = settings.getBool(ESetting.DataCollectionScreenComplete)
        // Skipped under provisioning, and once the data collection screen has been completed.
        if (Analytics.isAvailable() && !dataCollectionComplete && !provisioning) {
            res.add(Screen.WIZARD_DATA_COLLECTION)
        }

        val whatsNewFeature = settings.getBool(ESetting.WhatsNewFeature)
        // Added only when at least one description string is non-empty and the stored revision
        // differs from the current version code.
        if (whatsNewFeature) {
            val whatsNewContent = context.resources.getStringArray(R.array.whats_new_description_array)
            val haveWhatsNewContent = whatsNewContent.any { !TextUtils.isEmpty(it) }

            if (!isWhatsNewComplete(context, settings) && haveWhatsNewContent) {
                res.add(Screen.WHATS_NEW)
            }
            Log.i(TAG, "whatsNewFeature = $whatsNewFeature")
            Log.i(TAG, "isWhatsNewComplete = ${isWhatsNewComplete(context, settings)}")
        }

        return res
    }

    /**
     * After an app update the version code no longer matches the saved revision, so What's New
     * shows again.
     */
    private fun isWhatsNewComplete(context: Context, settingsCtrl: ISettingsReader<ESetting>): Boolean {
        val revisionNumber = Utils.Build.getVersionCode(context)
        val lastRevision = settingsCtrl.getStr(ESetting.WhatsNewRevision)
        return revisionNumber == lastRevision
    }

    /**
     * Call once the screen has been shown; getScreens then leaves it out until the version code
     * changes.
     */
    fun setWhatsNewComplete() {
        val revisionNumber = Utils.Build.getVersionCode(context)
        settings.set(ESetting.WhatsNewRevision, revisionNumber)
    }
}
