/*
 * Serves the login state and the account list to Web API clients and tells them when the login
 * state changes. Each route builds a simple-xml object from the provisioning and accounts
 * controllers at request time. The observer attached in init sends the event on every provisioning
 * state change. It stays attached until dispose is called.
 */
package com.lanvino.common.briaapi.handlers.accounts

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * "/status/authentication": whether the user is logged in (provisioned); "/status/accounts": the
 * accounts and their registration state. An event "authentication" when the login state changes.
 */
class AccountsHandler(
    eventHandler: EventHandler,
    private val accounts: IAccounts,
    private val provisioning: IProvisioning
) : HandlerBase(eventHandler) {

    @Root(name = "authentication")
    class AuthenticationXml(@field:Element(name = "state") var state: String = "")

    @Root(name = "account")
    class AccountXml(
        @field:Element(name = "accountId") var accountId: Int = 0,
        @field:Element(name = "name", required = false) var name: String = "",
        @field:Element(name = "type") var type: String = "",
        @field:Element(name = "enabled") var enabled: Boolean = false,
        @field:Element(name = "state") var state: String = ""
    )

    /**
     * The inline list puts the account elements straight under accounts with no wrapper;
     * required=false lets an empty list be written.
     */
    @Root(name = "accounts")
    class AccountsXml(@field:ElementList(inline = true, entry = "account", required = false) var accounts: List<AccountXml> = listOf())

    override val routes = mutableListOf(
        Route("/status/authentication") { getAuthentication() },
        Route("/status/accounts") { getAccounts() }
    )

    /**
     * Only state changes send an event; provisioning errors are ignored.
     */
    private val provisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() = sendEvent("authentication")

        override fun onProvisioningError(error: ProvisioningError) {}
    }

    /**
     * The handler starts observing as soon as it is created; without dispose the observer stays
     * attached and keeps sending events.
     */
    init {
        provisioning.attachObserver(provisioningObserver)
    }

    private fun getAuthentication(): Response {
        // Any state other than LoggedIn, including states still in progress, is reported as
        // notAuthenticated.
        val state = if (provisioning.loginState == EProvisioningState.LoggedIn) "authenticated" else "notAuthenticated"
        return Response(Header(statusCode = Header.StatusCode.OK_200), Response.Body(AuthenticationXml(state)))
    }

    private fun getAccounts(): Response {
        val list = accounts.getAccounts().map {
            // Type and state are sent as the enum constant names, so renaming a constant changes
            // what clients receive.
            AccountXml(it.id, it.getStr(EAccountSetting.AccountName), it.type.name, it.isEnabled, it.state.name)
        }
        return Response(Header(statusCode = Header.StatusCode.OK_200), Response.Body(AccountsXml(list)))
    }

    override fun dispose() {
        provisioning.detachObserver(provisioningObserver)
    }
}
