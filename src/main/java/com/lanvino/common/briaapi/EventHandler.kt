package com.lanvino.common.briaapi

import com.lanvino.common.briaapi.core.ApiEvent

/**
 * Sends Web API events to the connected clients.
 */
interface EventHandler {
    fun onNewEvent(event: ApiEvent)
}
