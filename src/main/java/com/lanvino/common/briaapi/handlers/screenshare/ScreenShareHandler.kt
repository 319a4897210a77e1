package com.lanvino.common.briaapi.handlers.screenshare

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.controller.collaboration.CollaborationController

/**
 * Screen sharing of a collaboration session. The collaboration controller of this client shares
 * no screen, so the handler answers no route.
 */
class ScreenShareHandler(
    eventHandler: EventHandler,
    private val collaboration: CollaborationController
) : HandlerBase(eventHandler) {

    override val routes = mutableListOf<Route>()
}
