package com.lanvino.common.briaapi.handlers.contacts.dtos.statussupportedpresence

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Answer to a supported presence request: the presence states the user can choose.
 */
@Root(name = "supportedPresence")
class SupportedPresenceResponse(
    @field:ElementList(inline = true, entry = "presenceStatus", required = false) var statuses: List<PresenceStatus>
)
