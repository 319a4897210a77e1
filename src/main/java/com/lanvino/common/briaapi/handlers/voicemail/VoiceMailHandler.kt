/*
 * Serves two voice mail routes from the accounts' settings, read on each request. The status route
 * reports counts per SIP account; the call route places a call to an account's voice mail number
 * through the phone controller. An accounts change observer is attached in init and detached in
 * dispose, and sends a "voiceMail" event on every change.
 */
package com.lanvino.common.briaapi.handlers.voicemail

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.badRequest
import com.lanvino.common.briaapi.handlers.bodyText
import com.lanvino.common.briaapi.handlers.ok
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Voice mail: "/status/voiceMail" tells the new and saved message counts of every SIP account;
 * "/voiceMail" calls the voice mail number of the account (accountId element, else the primary
 * account). An event "voiceMail" when the accounts change.
 */
class VoiceMailHandler(
    eventHandler: EventHandler,
    private val accounts: IAccounts,
    private val phoneController: PhoneController
) : HandlerBase(eventHandler) {

    /**
     * count is taken from NewVMCount and savedCount from SavedVMCount.
     */
    @Root(name = "voiceMailInfo")
    class VoiceMailInfoXml(
        @field:Element(name = "accountId") var accountId: Int = 0,
        @field:Element(name = "count") var count: Int = 0,
        @field:Element(name = "savedCount") var savedCount: Int = 0
    )

    /**
     * The inline list puts each voiceMailInfo directly under voiceMail; an empty list is allowed.
     */
    @Root(name = "voiceMail")
    class VoiceMailXml(@field:ElementList(inline = true, entry = "voiceMailInfo", required = false) var infos: List<VoiceMailInfoXml> = listOf())

    override val routes = mutableListOf(
        Route("/status/voiceMail") { getStatus() },
        Route("/voiceMail") { callVoiceMail(it) }
    )

    /**
     * Fires on any accounts change, not only on voice mail counts.
     */
    private val changeObserver = IAccountsChangeObserver { sendEvent("voiceMail") }

    /**
     * Paired with detachChangeObserver in dispose.
     */
    init {
        accounts.attachChangeObserver(changeObserver)
    }

    private fun getStatus(): Response {
        // Filters on type only, so disabled SIP accounts are listed too.
        val infos = accounts.getAccounts { it.type == EAccountType.Sip }.map {
            VoiceMailInfoXml(it.id, it.getInt(EAccountSetting.NewVMCount), it.getInt(EAccountSetting.SavedVMCount))
        }
        return ok(VoiceMailXml(infos))
    }

    private fun callVoiceMail(request: Request): Response {
        // A missing or non-numeric accountId, or an id for which getAccount gives null, falls back
        // to the primary account. For example, accountId 7 with no account 7 calls through the
        // primary account. Bad request only when there is no primary account either.
        val account = request.bodyText("accountId")?.toIntOrNull()?.let { accounts.getAccount(it) }
            ?: accounts.primaryAccount
            ?: return badRequest()
        val number = account.getStr(EAccountSetting.VMNumber)
        // An account with no voice mail number gives bad request before any call is tried.
        if (number.isNullOrEmpty()) return badRequest()
        // A failed call start gives bad request.
        return if (phoneController.callsApi.call(number, account.id)) ok() else badRequest()
    }

    override fun dispose() {
        accounts.detachChangeObserver(changeObserver)
    }
}
