package com.lanvino.common.briaapi.handlers.contacts.dtos.statuspresance

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Answer to a presence status request: the own presence and its note.
 */
@Root(name = "presence")
class PresenceResponse(
    @field:Element(name = "statusCode") var statusCode: PresenceStatus,
    @field:Element(name = "statusNote", required = false) var statusNote: String?
)
