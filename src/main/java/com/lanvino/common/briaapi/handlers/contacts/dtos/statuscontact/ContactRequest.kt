package com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Body of "/status" with type contact: the address of the contact asked for.
 */
@Root(name = "status", strict = false)
class ContactRequest {
    @field:Element(name = "email")
    var email: String = ""
}
