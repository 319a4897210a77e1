/*
 * Answers "/status/screenShare" by reading the collaboration controller on each request. It keeps
 * no state and sends no events.
 */
package com.lanvino.common.briaapi.handlers.screenshare

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.collaboration.CollaborationController
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * "/status/screenShare": whether a screen is shared in the collaboration session, and where it
 * can be watched.
 */
class ScreenShareHandler(
    eventHandler: EventHandler,
    private val collaboration: CollaborationController
) : HandlerBase(eventHandler) {

    /**
     * url may be left out of the XML; active defaults to false.
     */
    @Root(name = "screenShare")
    class ScreenShareXml(
        @field:Element(name = "active") var active: Boolean = false,
        @field:Element(name = "url", required = false) var url: String = ""
    )

    override val routes = mutableListOf(Route("/status/screenShare") {
        /**
         * A null screenshare URL is sent as an empty string.
         */
        Response(Header(statusCode = Header.StatusCode.OK_200),
            Response.Body(ScreenShareXml(collaboration.isScreenshareActive, collaboration.screenshareUrl ?: "")))
    })
}
