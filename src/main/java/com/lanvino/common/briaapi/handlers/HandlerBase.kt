package com.lanvino.common.briaapi.handlers

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Route

/**
 * Answers the requests of its routes and sends events through the event handler.
 */
abstract class HandlerBase(protected val eventHandler: EventHandler) {

    abstract val routes: MutableList<Route>

    protected fun sendEvent(type: String) = eventHandler.onNewEvent(ApiEvent(type))

    /** Stops listening to what the handler observes. */
    open fun dispose() {}
}
