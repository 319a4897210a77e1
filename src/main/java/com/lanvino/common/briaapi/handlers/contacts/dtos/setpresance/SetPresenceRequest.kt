/*
 * Simple XML fills this body; strict = false ignores unknown elements.
 */
package com.lanvino.common.briaapi.handlers.contacts.dtos.setpresance

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Body of "/setPresence": the new own presence and its note.
 */
@Root(name = "presence", strict = false)
class SetPresenceRequest {
    /**
     * Required; its text must exactly match a PresenceStatus name.
     */
    @field:Element(name = "presenceStatus")
    var presenceStatus: PresenceStatus = PresenceStatus.available

    /**
     * Optional; stays empty when absent.
     */
    @field:Element(name = "presenceText", required = false)
    var presenceText: String = ""
}
