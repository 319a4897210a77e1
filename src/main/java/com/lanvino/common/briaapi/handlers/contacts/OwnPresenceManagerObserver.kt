package com.lanvino.common.briaapi.handlers.contacts

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager

/**
 * Sends the Web API event "presence" when the user's own presence changes.
 */
class OwnPresenceManagerObserver(private val eventHandler: EventHandler) : OwnPresenceManager.IObserver {
    override fun onPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence) {
        eventHandler.onNewEvent(ApiEvent("presence"))
    }
}
