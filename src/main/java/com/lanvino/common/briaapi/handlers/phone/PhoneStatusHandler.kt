/*
 * Answers "/status/phone" from the registration states of the enabled SIP accounts, read fresh on
 * each request. An accounts state observer is attached in init and detached in dispose. It turns
 * each account registration change into a "phone" event, so clients know to ask again.
 */
package com.lanvino.common.briaapi.handlers.phone

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.branding.EAccountType
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * "/status/phone": whether the phone can place calls (an enabled SIP account is registered) and
 * the state of the SIP accounts; an event "phone" when an account's state changes.
 */
class PhoneStatusHandler(eventHandler: EventHandler, private val accounts: IAccounts) : HandlerBase(eventHandler) {

    /**
     * state is "ready" or "notReady"; accountStatus is one of the four values worked out in
     * getStatus.
     */
    @Root(name = "phone")
    class PhoneXml(
        @field:Element(name = "state") var state: String = "",
        @field:Element(name = "accountStatus") var accountStatus: String = ""
    )

    override val routes = mutableListOf(Route("/status/phone") { getStatus() })

    /**
     * Only whole-account registration changes send an event; channel state changes are received
     * and ignored.
     */
    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) = sendEvent("phone")

        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
        }
    }

    /**
     * Attached when the handler is built; dispose must run to detach it, or the observer keeps
     * sending events.
     */
    init {
        accounts.attachStateObserver(stateObserver)
    }

    private fun getStatus(): Response {
        // Disabled accounts and accounts of other types do not count toward the status.
        val sipAccounts = accounts.getAccounts { it.type == EAccountType.Sip && it.isEnabled }
        val states = sipAccounts.map { it.state }
        // The checks run in order of priority, so one registered account is enough for
        // "connected". For example, one account Registering and one RegistrationFailed gives
        // "connecting". With no enabled SIP accounts the answer is "disconnected".
        val accountStatus = when {
            states.any { it == ERegistrationState.Registered } -> "connected"
            states.any { it == ERegistrationState.Registering } -> "connecting"
            states.any { it == ERegistrationState.RegistrationFailed } -> "failure"
            else -> "disconnected"
        }
        // Only "connected" makes the phone "ready".
        val state = if (accountStatus == "connected") "ready" else "notReady"
        return Response(Header(statusCode = Header.StatusCode.OK_200), Response.Body(PhoneXml(state, accountStatus)))
    }

    override fun dispose() {
        accounts.detachStateObserver(stateObserver)
    }
}
