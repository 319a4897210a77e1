package com.lanvino.common.briaapi.core

/**
 * A request path ("/status/call" for a status request of that type) and what answers it.
 */
class Route(val name: String, private val handler: (Request) -> Response) {
    fun handle(request: Request): Response = handler(request)
}
