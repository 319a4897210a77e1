/*
 * Connects Web API routes to the phone controller's calls API. getCalls turns each CallInfo into a
 * call element with client-facing state, direction and hold names. call picks the account from the
 * request or from the configured SIP accounts before dialing. The listener sends a call event on
 * the four call-lifecycle callbacks and ignores output and recording changes. It is added in init
 * and removed in dispose.
 */
package com.lanvino.common.briaapi.handlers.call

import android.content.Context
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.badRequest
import com.lanvino.common.briaapi.handlers.bodyAttribute
import com.lanvino.common.briaapi.handlers.bodyText
import com.lanvino.common.briaapi.handlers.ok
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Calls: "/status/call" lists the calls; "/call" places one (dial element: number, optional
 * accountId); "/answer", "/hold", "/resume" act on the active or ringing call; "/hangup" ends
 * the call with the given id, or all calls. An event "call" when a call starts, changes or ends.
 */
class CallHandler(
    eventHandler: EventHandler,
    private val phoneController: PhoneController,
    private val accounts: IAccounts,
    private val settings: Settings,
    private val context: Context
) : HandlerBase(eventHandler) {

    @Root(name = "call")
    class CallXml(
        @field:Element(name = "id") var id: Int = 0,
        @field:Element(name = "accountId") var accountId: Int = 0,
        @field:Element(name = "state") var state: String = "",
        @field:Element(name = "direction") var direction: String = "",
        @field:Element(name = "holdStatus") var holdStatus: String = "",
        @field:Element(name = "number", required = false) var number: String = "",
        @field:Element(name = "displayName", required = false) var displayName: String = ""
    )

    @Root(name = "calls")
    class CallsXml(@field:ElementList(inline = true, entry = "call", required = false) var calls: List<CallXml> = listOf())

    /**
     * answer, hold and resume ignore the body and always answer 200, whatever the calls API does.
     */
    override val routes = mutableListOf(
        Route("/status/call") { getCalls() },
        Route("/call") { call(it) },
        Route("/answer") { phoneController.callsApi.answer(); ok() },
        Route("/hold") { phoneController.callsApi.hold(); ok() },
        Route("/resume") { phoneController.callsApi.resume(); ok() },
        Route("/hangup") { hangup(it) }
    )

    private val listener = object : ICallsApiListener {
        override fun onActiveCallChanged(activeCall: CallInfo?) = sendEvent("call")
        override fun onCallUpdated(callInfo: CallInfo?) = sendEvent("call")
        override fun onNewCall(newCall: CallInfo?, first: Boolean) = sendEvent("call")
        override fun onCallEnded(callInfo: CallInfo?, last: Boolean) = sendEvent("call")
        override fun onOutputChanged(newOutput: EPhoneAudioOutput?) {}
        override fun onCallRecordingStartRequested() {}
        override fun onCallRecordingStatusChanged() {}
    }

    init {
        phoneController.callsApi.addListener(listener)
    }

    private fun getCalls(): Response {
        val calls = phoneController.callsApi.calls.map {
            CallXml(
                id = it.callId,
                accountId = it.accountId,
                state = when (it.state) {
                    // INCOMING maps to ringing, OUTGOING to connecting and ACTIVE to connected;
                    // any other state is reported as ended.
                    CallInfo.ECallState.INCOMING -> "ringing"
                    CallInfo.ECallState.OUTGOING -> "connecting"
                    CallInfo.ECallState.ACTIVE -> "connected"
                    else -> "ended"
                },
                direction = if (it.isIncoming) "incoming" else "outgoing",
                holdStatus = when {
                    // Local hold is checked first, so a call held on both sides reports localHold.
                    it.isLocalHold -> "localHold"
                    it.isRemoteHold -> "remoteHold"
                    else -> "offHold"
                },
                number = it.remoteUser ?: "",
                displayName = it.remoteDisplayName ?: ""
            )
        }
        return ok(CallsXml(calls))
    }

    private fun call(request: Request): Response {
        val number = request.bodyText("number")
        // A missing or empty number answers 400 before any account is looked up.
        if (number.isNullOrEmpty()) return badRequest()
        // The account comes from, in order: the accountId element, the accountId attribute of
        // dial, the primary account if it is SIP, or an enabled SIP account. A value that is not a
        // number falls through to the next choice, and no account at all answers 400. So <dial
        // accountId="3"><number>100</number></dial> dials 100 on account 3.
        val accountId = request.bodyText("accountId")?.toIntOrNull()
            ?: request.bodyAttribute("dial", "accountId")?.toIntOrNull()
            ?: (accounts.primaryAccount?.takeIf { it.type == EAccountType.Sip }
                ?: accounts.getAccount { it.type == EAccountType.Sip && it.isEnabled })?.id
            ?: return badRequest()
        // When the calls API returns false the client gets 400 with no reason.
        return if (phoneController.callsApi.call(number, accountId)) ok() else badRequest()
    }

    private fun hangup(request: Request): Response {
        // An id that is missing or not a number ends every call; for example, <id>abc</id> hangs
        // up all calls. Either way the answer is 200.
        val id = request.bodyText("id")?.toIntOrNull()
        if (id == null) phoneController.hangupAll() else phoneController.callsApi.hangup(id)
        return ok()
    }

    /**
     * Removes the listener added in init, so no more call events are sent.
     */
    override fun dispose() {
        phoneController.callsApi.removeListener(listener)
    }
}
