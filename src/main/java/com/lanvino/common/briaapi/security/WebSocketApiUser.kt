package com.lanvino.common.briaapi.security

/**
 * A user of the WebSocket (Bria) API as provisioned: the user's name and whether access is allowed.
 */
data class WebSocketApiUser(val name: String, val allowed: Boolean)
