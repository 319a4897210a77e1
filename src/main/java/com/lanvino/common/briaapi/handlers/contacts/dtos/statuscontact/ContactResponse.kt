/*
 * Answers a contact status request. It wraps one ContactXml that holds the buddy's address lists,
 * its presence and its presence source.
 */
package com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceType
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Answer to a contact status request: the buddy's addresses and presence.
 */
@Root(name = "contactStatus")
class ContactResponse(@field:Element(name = "contact") var contact: ContactXml) {

    /**
     * The parameters have no defaults, so every value must be given when one is built. Each named
     * list is written inside its own wrapper, for example emails holding email entries. Only
     * status and presenceType are required; jid, statusNote and softphone may be null.
     */
    @Root(name = "contact")
    class ContactXml(
        @field:ElementList(name = "emails", entry = "email", required = false) var emails: List<String>,
        @field:ElementList(name = "faxes", entry = "fax", required = false) var faxes: List<String>,
        @field:ElementList(name = "homes", entry = "home", required = false) var homes: List<String>,
        @field:Element(name = "jid", required = false) var jid: String?,
        @field:ElementList(name = "mobiles", entry = "mobile", required = false) var mobiles: List<String>,
        @field:ElementList(name = "others", entry = "other", required = false) var others: List<String>,
        @field:ElementList(name = "softphones", entry = "softphone", required = false) var softphones: List<String>,
        @field:ElementList(name = "urls", entry = "url", required = false) var urls: List<String>,
        @field:ElementList(name = "workNumbers", entry = "workNumber", required = false) var workNumbers: List<String>,
        @field:ElementList(name = "pagers", entry = "pager", required = false) var pagers: List<String>,
        @field:Element(name = "status") var status: PresenceStatus,
        @field:Element(name = "statusNote", required = false) var statusNote: String?,
        @field:Element(name = "softphone", required = false) var softphone: String?,
        @field:Element(name = "presenceType") var presenceType: PresenceType
    )
}
