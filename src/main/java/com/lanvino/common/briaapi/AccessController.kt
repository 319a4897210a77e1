package com.lanvino.common.briaapi

import com.lanvino.common.briaapi.security.WebSocketApiUser
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.notification.NotificationBriaApi

/**
 * Which client applications (by user agent) may use the Web API: those provisioned as allowed
 * users.
 */
class AccessController(private val notifications: NotificationBriaApi, private val settings: Settings) {

    fun isAllowed(userAgent: String): Boolean =
        settings.getList(ESetting.ProvisionedWebSocketApiUserList, WebSocketApiUser::class.java)
            .any { it.allowed && it.name == userAgent }
}
