/*
 * Connects the push-to-talk accessory's responder drivers to the app's PTT conversation handling.
 * Creating the instance subscribes three Rx streams. Session provisioning sets the LED color. PTT
 * enablement combined with a driver-selection setting picks one of three responders and starts or
 * stops it. A granted fine-location permission is passed on to the current responder. Button sets
 * reported through the observer reach handleAinaButtons, which fires the emergency callback or
 * turns PTT presses into hold and disengage calls. All these paths read or replace the single
 * implementation field.
 */
package com.lanvino.common.pushtotalk.aina

import android.annotation.SuppressLint
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttDebug
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.IntSettingRxObservable

import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class AinaPttVoiceResponderAdapter(
    private val settings: Settings,
    private val systemServices: SystemServices,
    private val ainaPttVoiceResponderBespokeLe: AinaPttVoiceResponderBespokeLe,
    private val ainaPttVoiceResponderSpp: AinaPttVoiceResponderSpp,
    private val ainaPttVoiceResponderRxLe: AinaPttVoiceResponderRxLe,
    private val pushToTalk: PushToTalk,
    private val pttConversations: PttConversations,
    private val pttDebug: PttDebug,
    private val permissionsObservable: PermissionsObservable,
    private val handleEmergencyButton: () -> Unit
) {
    /**
     * Stays null until the first debounced driver selection. Until then, LED and
     * location-permission calls do nothing and are not replayed later.
     */
    private var implementation: IAinaPttVoiceResponder? = null
    private val ainaImplementationRxSetting = IntSettingRxObservable(settings, ESetting.PttAinaImplementation)

    private fun colorizeLed(color: IAinaPttVoiceResponder.Led) {
        Log.d(LOG_TAG, "Setting $color as LED color.")
        implementation?.colorLed(color)
    }

    private val ainaPttVoiceResponderObserver = object : IAinaPttVoiceResponder.IObserver {
        override fun stateChanged(state: String) {
            Log.d(LOG_TAG, "New state: $state")
            pttDebug.ainaState = state
        }

        override fun buttonsPressedChanged(buttons: Set<IAinaPttVoiceResponder.Button>) {
            handleAinaButtons(buttons)
        }
    }

    /**
     * Provisioned sessions map to GREEN and all others to BLUE. Repeated colors are dropped, and
     * the 100 ms debounce keeps only the last color of a burst, so GREEN then BLUE within 100 ms
     * sends only BLUE.
     */
    private val ledColorDisposable = pttConversations.sessionObservable
        .map { session ->
            if (session.provisioned) IAinaPttVoiceResponder.Led.GREEN else IAinaPttVoiceResponder.Led.BLUE
        }
        .distinctUntilChanged()
        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
        .subscribe(
            { colorizeLed(it) },
            { CrashInDebug.with(LOG_TAG, it) }
        )

    // Restarts or stops the responder whenever PTT enablement or the selected driver changes.
    private val responderControl = Observables.combineLatest(
            pushToTalk.isEnabledObservable(),
            ainaImplementationRxSetting.observable
        )
        .distinctUntilChanged()
        .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
        .subscribe(
            { startOrStopResponder(it.second, it.first) },
            { CrashInDebug.with(LOG_TAG, it) }
        )

    /**
     * Codes 0, 1 and 2 choose a driver, and any other code (for example 5) falls back to bespoke.
     * Changing the setting from 0 to 2 while PTT is enabled stops bespoke, stores RxLe and starts
     * it. If the same driver is chosen again, start is called on it again with no stop in between.
     */
    private fun startOrStopResponder(implementationCode : Int, start: Boolean) {
        val new = when (implementationCode) {
            0 -> ainaPttVoiceResponderBespokeLe
            1 -> ainaPttVoiceResponderSpp
            2 -> ainaPttVoiceResponderRxLe
            else -> {
                Log.w(LOG_TAG, "Unknown value $implementationCode, fallback to bespoke.")
                ainaPttVoiceResponderBespokeLe
            }
        }
        Log.i(LOG_TAG, "Using implementation: ${new::class.java.simpleName}")
        pttDebug.ainaDriver = new::class.java.simpleName
        // The previous driver is stopped before it is replaced so it is not left running alongside
        // the new one.
        if (new != implementation) {
            implementation?.stop()
            implementation = new
        }

        if (start) {
            implementation?.start(ainaPttVoiceResponderObserver)
        } else {
            implementation?.stop()
        }
    }

    /**
     * Only true values pass, so revoking the permission emits nothing to the driver.
     */
    private val locationPermissionDisposable = permissionsObservable.accessFineLocation
        .filter { it }
        .subscribe(
            {
                implementation?.locationPermissionGranted()
            },
            { CrashInDebug.with(LOG_TAG, it) }
        )

    /**
     * The subscriptions live in property initializers, so constructing the instance already starts
     * everything.
     */
    fun ensureStarted() {
        // Touching this instance causes initialization.
    }

    fun handleAinaButtons(buttons : Set<IAinaPttVoiceResponder.Button>) {
        Analytics.HardButton.logAina(buttons)
        pttDebug.ainaButtons = buttons
        // Emergency takes precedence: returning here means a set holding both EMERGENCY and PTT1
        // starts no hold.
        if (buttons.contains(IAinaPttVoiceResponder.Button.EMERGENCY)) {
            Log.i(LOG_TAG, "Handling emergency button.")
            handleEmergencyButton()
            return
        }

        // PTT1 or PTT2 counts as a hold. An empty set, with all buttons released, leads to
        // disengage.
        val anyPttButtonPressed = buttons.intersect(setOf(IAinaPttVoiceResponder.Button.PTT1, IAinaPttVoiceResponder.Button.PTT2)).any()

        if (anyPttButtonPressed) {
            pttConversations.handleHardButtonHold(PttConversations.UserEngagementForm.AinaHardButton)
        } else {
            pttConversations.handleUserDisengaged(PttConversations.UserEngagementForm.AinaHardButton)
        }
        // MULTI is only logged and has no other effect.
        if (buttons.contains(IAinaPttVoiceResponder.Button.MULTI)) {
            Log.d(LOG_TAG, "MFB button clicked")
        }
    }

    @SuppressLint("MissingPermission")
    fun deviceIsPaired() : Boolean {
        try {
            // Returns false when there is no adapter, no bonded set, or any exception, including
            // one raised while reading device names. Otherwise it is true if any bonded device
            // name contains "APTT".
            val adapter = systemServices.bluetoothManager.adapter ?: return false

            val bondedDevices = adapter.bondedDevices ?: return false

            return bondedDevices.any { it.name.contains("APTT") }
        } catch (e: Exception) {
            CrashInDebug.with(LOG_TAG, e)
            return false
        }
    }

    companion object {
        private const val LOG_TAG = "AinaPttVoiceResponderAdapter"
    }
}
