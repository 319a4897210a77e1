/*
 * Serves four routes of an XML request/response API: a contact lookup that reports the contact's
 * numbers, addresses and presence; the user's own presence; the list of presence states on offer;
 * and setting the user's own presence. Each route takes a Request, parses its XML body with a
 * Simple XML Persister where it needs to, and returns a Response made of a status-code Header and
 * an optional body. Two mapping methods convert presence values between the controller's
 * EPresenceStatus and the API's PresenceStatus. At construction the handler attaches an observer
 * to the own-presence manager, so presence changes reach the event handler.
 */
package com.lanvino.common.briaapi.handlers.contacts

import android.Manifest
import android.content.Context
import android.content.res.Configuration

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceType
import com.lanvino.common.briaapi.handlers.contacts.dtos.setpresance.SetPresenceRequest
import com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact.ContactRequest
import com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact.ContactResponse
import com.lanvino.common.briaapi.handlers.contacts.dtos.statuspresance.PresenceResponse
import com.lanvino.common.briaapi.handlers.contacts.dtos.statussupportedpresence.SupportedPresenceResponse
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.permission.PermissionChecker

import org.simpleframework.xml.core.Persister
import java.util.Locale

/**
 * Contacts are found through the two injected lookup functions, so this class works with whatever
 * lookups the caller supplies. The context is used to resolve string resources and presence notes.
 */
class ContactsHandler(
    eventHandler: EventHandler,
    val findContactByNumber: (String) -> FindContactResult?,
    val getContactById: (String) -> Contact?,
    val permissionChecker: PermissionChecker,
    val buddies: Buddies,
    val context: Context,
    val ownPresenceManager: OwnPresenceManager,
    val presenceStatuses: PresenceStatuses
) : HandlerBase(eventHandler) {
    /**
     * Each route binds a path to its handler method. The supportedPresence route ignores the
     * incoming request.
     */
    override val routes = mutableListOf<Route>(
        Route("/status/contact") { statusContact(it) },
        Route("/status/presence") { getPresence(it) },
        Route("/status/supportedPresence") { getSupportedPresence() },
        Route("/setPresence") { setPresence(it) }
    )

    /**
     * The observer is kept in a field, so a reference to it lives as long as this handler. It is
     * registered once, in init.
     */
    private val ownPresenceManagerObserver = OwnPresenceManagerObserver(eventHandler)

    init {
        ownPresenceManager.observable.attachWeakObserver(ownPresenceManagerObserver)
    }

    /**
     * Returns 400 with no body when the body is missing, when READ_CONTACTS is not granted, or
     * when the lookup does not yield a buddy contact. A missing permission does not get a status
     * code of its own.
     */
    private fun statusContact(request: Request): Response {
        if (request.body == null) {
            return Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400
                ),
                null
            )
        }

        if (permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS).not()) {
            return Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400
                ),
                null
            )
        }

        val serializer = Persister()
        // The email field of the parsed ContactRequest is the key passed unchanged to
        // findContactByNumber.
        val data = serializer.read(ContactRequest::class.java, request.body!!.xml)

        val number = data.email

        val findContactResult = findContactByNumber.invoke(number)

        val contact = findContactResult?.legacyContactResult

        // A null lookup result makes isBuddy null rather than true, so it takes the 400 branch
        // just like a contact that is not a buddy.
        return if (contact?.isBuddy == true) {

            // Every list starts empty and is sent even when nothing is added to it.
            val emails = mutableListOf<String>()
            val faxes = mutableListOf<String>()
            val homes = mutableListOf<String>()
            val jids = mutableListOf<String>()
            val mobiles = mutableListOf<String>()
            val others = mutableListOf<String>()
            val urls = mutableListOf<String>()
            val workNumbers = mutableListOf<String>()
            val pagers = mutableListOf<String>()

            // The buddy's class decides the data source. A SipBuddy is read from its linked local
            // contact, and any other buddy is cast to XmppBuddy and read from its vCard.
            val buddy = buddies.getBuddyByNewKey(contact.buddyKey!!)

            if (buddy is SipBuddy) {
                val localContact = getContactById.invoke(buddy.contactId)

                localContact?.phones?.forEach {
                    // Subtypes map as follows: 3 to work, 2 to mobile, 1 to home, 5 to fax, 6 to
                    // pager and 7 to other. Any other subtype, for example 4, puts the phone in no
                    // list.
                    when (it.subType) {
                        3 -> {
                            workNumbers.add(it.number)
                        }
                        2 -> {
                            mobiles.add(it.number)
                        }
                        1 -> {
                            homes.add(it.number)
                        }
                        5 -> {
                            faxes.add(it.number)
                        }
                        6 -> {
                            pagers.add(it.number)
                        }
                        7 -> {
                            others.add(it.number)
                        }
                    }
                }
                // Every softphone number of the local contact goes into jids.
                localContact?.softphones?.forEach {
                    jids.add(it.number)
                }
                // For SIP buddies, the requested address is reported as the only email.
                emails.add(number)
            } else {
                buddy as XmppBuddy
                // The vCard url and softphone are added only when they are neither null nor empty.
                if (buddy.vCard.url.isNullOrEmpty().not()) {
                    urls.add(buddy.vCard.url!!)
                }
                if (buddy.vCard.softphone.isNullOrEmpty().not()) {
                    jids.add(buddy.vCard.softphone!!)
                }

                buddy.vCard.emails.forEach {
                    emails.add(it.emailAddress)
                }

                buddy.vCard.phoneList.forEach {
                    // Each check resolves the label text of the phone's first type only; a phone
                    // with no types is dropped. A phone may match more than one prefix and land in
                    // several lists, or match none and be dropped. Labels are resolved in English
                    // so the result does not depend on the device language.
                    if (it.phoneTypes.isEmpty()) return@forEach
                    val label = getEnglishString(it.phoneTypes.first().stringRes)
                    if (label.startsWith("work", ignoreCase = true)) {
                        workNumbers.add(it.number)
                    }
                    if (label.startsWith("mobile", ignoreCase = true)) {
                        mobiles.add(it.number)
                    }
                    if (label.startsWith("fax", ignoreCase = true)) {
                        faxes.add(it.number)
                    }
                    if (label.startsWith("home", ignoreCase = true)) {
                        homes.add(it.number)
                    }
                    if (label.startsWith("pager", ignoreCase = true)) {
                        pagers.add(it.number)
                    }
                }
            }

            // The buddy's presence status is mapped to the API enum, and its note is resolved with
            // the context.
            val status = getPresenceStatus(buddy!!.presence.status!!)
            val statusNote = buddy.presence.getPresenceNote(context)

            // The account type is parsed from the buddy key and decides the presence type. Sip
            // gives sip and every other type gives xmpp. For xmpp, the jid is the account part of
            // the buddy key.
            val accType = BuddyKeyUtils.getAccountTypeFromBuddyKey(contact.buddyKey!!)!!
            val presenceType = getPresenceTypeFromAccType(accType)

            // For SIP buddies the jid is the first softphone entry; a SIP contact with no
            // softphones gets no jid.
            val softphone = if (presenceType == PresenceType.sip) jids.firstOrNull() else {
                BuddyKeyUtils.getAccountFromNewBuddyKey(contact.buddyKey)
            }

            // The same value fills both jid and softphone, while the whole jids list is sent as
            // softphones.
            val contactData = ContactResponse.ContactXml(
                emails = emails,
                faxes = faxes,
                homes = homes,
                jid = softphone,
                mobiles = mobiles,
                others = others,
                softphones = jids,
                urls = urls,
                workNumbers = workNumbers,
                pagers = pagers,
                status = status,
                statusNote = statusNote,
                softphone = softphone,
                presenceType = presenceType
            )

            Response(
                Header(
                    statusCode = Header.StatusCode.OK_200
                ),
                Response.Body(
                    ContactResponse(
                        contactData
                    )
                )
            )
        } else {
            Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400
                ),
                null
            )
        }
    }

    /**
     * Copies the current configuration, sets its locale to English, and resolves the resource
     * through a context built from that copy. The handler's own context keeps its original locale.
     */
    private fun getEnglishString(resId: Int): String {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.ENGLISH)
        return context.createConfigurationContext(config).getString(resId)
    }

    /**
     * Controller statuses with no listed counterpart are reported as offline.
     */
    private fun getPresenceStatus(status: EPresenceStatus): PresenceStatus {
        return when (status) {
            EPresenceStatus.Available -> PresenceStatus.available
            EPresenceStatus.Away -> PresenceStatus.away
            EPresenceStatus.Busy -> PresenceStatus.busy
            EPresenceStatus.DoNotDisturb -> PresenceStatus.doNotDisturb
            EPresenceStatus.Idle -> PresenceStatus.idle
           EPresenceStatus.Offline -> PresenceStatus.offline
            EPresenceStatus.OnThePhone -> PresenceStatus.onThePhone
            else -> PresenceStatus.offline
        }
    }

    /**
     * API statuses with no listed counterpart become Offline when presence is set.
     */
    private fun getEPresenceStatus(status: PresenceStatus): EPresenceStatus {
        return when (status) {
            PresenceStatus.available -> EPresenceStatus.Available
            PresenceStatus.away -> EPresenceStatus.Away
            PresenceStatus.busy -> EPresenceStatus.Busy
            PresenceStatus.doNotDisturb -> EPresenceStatus.DoNotDisturb
            PresenceStatus.idle -> EPresenceStatus.Idle
            PresenceStatus.offline -> EPresenceStatus.Offline
            PresenceStatus.onThePhone -> EPresenceStatus.OnThePhone
            else -> EPresenceStatus.Offline
        }
    }

    /**
     * Only Sip maps to sip, and every other account type is reported as xmpp.
     */
    private fun getPresenceTypeFromAccType(type: EAccountType): PresenceType {
        return when (type) {
            EAccountType.Sip -> PresenceType.sip
            EAccountType.Xmpp -> PresenceType.xmpp
            else -> PresenceType.xmpp
        }
    }

    /**
     * A body must be present, but it is never parsed.
     */
    private fun getPresence(request: Request): Response {
        val header = Header(
            statusCode = Header.StatusCode.OK_200
        )

        if (request.body == null) {
            return Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400
                ),
                null
            )
        }
        
        // The manager's current status is mapped through getPresenceStatus, and its
        // realPresenceNote is returned as the status note.
        val containerPresence = ownPresenceManager.presence.status
        val status = getPresenceStatus(containerPresence)

        val statusText = ownPresenceManager.presence.realPresenceNote

        val presence =  PresenceResponse(
            statusCode = status,
            statusNote = statusText
        )

        return Response(
            header = header,
            body = Response.Body(presence)
        )
    }

    /**
     * Builds the list from presenceStatuses.list in its own order, asserting that each entry is
     * non-null. Because unmapped statuses fall back to offline, offline can appear more than once,
     * for example when the source holds Offline and one unlisted status.
     */
    private fun getSupportedPresence(): Response {
        val presenceStatuses = mutableListOf<PresenceStatus>()

        val header = Header(
            statusCode = Header.StatusCode.OK_200
        )

        presenceStatuses.addAll(this.presenceStatuses.list.map { getPresenceStatus(it!!) })

        val body = Response.Body(SupportedPresenceResponse(presenceStatuses))

        return Response(header, body)
    }

    private fun setPresence(request: Request): Response {
        if (request.body == null) {
            return Response(
                Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400
                ),
                null
            )
        }

        val serializer = Persister()

        // The body is deserialized twice, once for each field, so both values come from separate
        // but identical reads of the same XML.
        val status = serializer.read(SetPresenceRequest::class.java, request.body!!.xml).presenceStatus
        val statusNote = serializer.read(SetPresenceRequest::class.java, request.body!!.xml).presenceText

        // The API status is converted back to EPresenceStatus, and the text from the request
        // becomes the presence note.
        val ownPresence = OwnPresence(getEPresenceStatus(status), statusNote)

        // The new presence is both applied and saved through the manager. The reply carries only a
        // 200 header and no body.
        ownPresenceManager.updateAndSavePresence(ownPresence)

        return Response(Header(
            statusCode = Header.StatusCode.OK_200),
            null)
    }

}
