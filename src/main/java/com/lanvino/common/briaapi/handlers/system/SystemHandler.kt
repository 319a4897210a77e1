/*
 * Tracks the application's foreground or background state from an observable subscribed when the
 * handler is built. It serves two routes: one launches the application and one reports its state.
 * The settings answer combines the stored state with the phone controller's current state and the
 * primary account. Each emitted state sends a "systemSettings" event until dispose.
 */
package com.lanvino.common.briaapi.handlers.system

import android.content.Context
import android.content.Intent
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.badRequest
import com.lanvino.common.briaapi.handlers.ok
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.CrashInDebug
import io.reactivex.disposables.Disposable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * The application: "/bringToFront" opens it; "/status/systemSettings" tells whether it is in
 * the foreground, the phone state and the primary account. An event "systemSettings" when the
 * application goes to the foreground or background.
 */
class SystemHandler(
    eventHandler: EventHandler,
    private val context: Context,
    private val accounts: IAccounts,
    backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
    private val phoneController: PhoneController
) : HandlerBase(eventHandler) {

    /**
     * defaultAccountId is -1 when there is no primary account.
     */
    @Root(name = "systemSettings")
    class SystemSettingsXml(
        @field:Element(name = "appState") var appState: String = "",
        @field:Element(name = "phoneState") var phoneState: String = "",
        @field:Element(name = "defaultAccountId") var defaultAccountId: Int = -1
    )

    /**
     * Stays Background until the observable emits its first value.
     */
    private var appState = BackgroundOrForegroundState.Background

    /**
     * Every value is stored and sends an event, even when it equals the previous one. An error
     * goes to CrashInDebug and ends the subscription, after which appState keeps its last value.
     */
    private val stateDisp: Disposable = backgroundOrForegroundObservable.observable.subscribe({
        appState = it
        sendEvent("systemSettings")
    }) { CrashInDebug.with("SystemHandler", it) }

    override val routes = mutableListOf(
        Route("/bringToFront") { bringToFront() },
        Route("/status/systemSettings") { getSystemSettings() }
    )

    /**
     * Bad request only when the package has no launch intent.
     */
    private fun bringToFront(): Response {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return badRequest()
        // FLAG_ACTIVITY_NEW_TASK is needed to start from a non-Activity context.
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity forward in
        // its task instead of adding another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        context.startActivity(intent)
        return ok()
    }

    /**
     * appState reports "foreground" only for Foreground; every other value reports "background".
     */
    private fun getSystemSettings(): Response = ok(
        SystemSettingsXml(
            appState = if (appState == BackgroundOrForegroundState.Foreground) "foreground" else "background",
            phoneState = when (phoneController.phoneState) {
                // Only ringing and in-call have their own names; every other phone state is
                // reported as "idle".
                IPhoneCtrlEvents.EPhoneState.eRinging -> "ringing"
                IPhoneCtrlEvents.EPhoneState.eInCall -> "inCall"
                else -> "idle"
            },
            defaultAccountId = accounts.primaryAccount?.id ?: -1
        )
    )

    /**
     * Ends the state subscription; no systemSettings events are sent after this.
     */
    override fun dispose() {
        stateDisp.dispose()
    }
}
