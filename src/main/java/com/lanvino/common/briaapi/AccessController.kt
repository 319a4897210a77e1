package com.lanvino.common.briaapi

import com.lanvino.common.briaapi.security.WebSocketApiUser
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.notification.NotificationBriaApi

/**
 * Which client applications (by user agent) may use the Web API, while it is enabled: those
 * provisioned as allowed users and those the user allowed in the access notification.
 */
class AccessController(private val notifications: NotificationBriaApi, private val settings: Settings) {

    fun isAllowed(userAgent: String): Boolean =
        settings.getBool(ESetting.BriaApiEnabled) &&
            (settings.getList(ESetting.ProvisionedWebSocketApiUserList, WebSocketApiUser::class.java) +
                settings.getList(ESetting.WebSocketApiUserList, WebSocketApiUser::class.java))
                .any { it.allowed && it.name == userAgent }

    /** Asks the user to allow the application (once; a denied one is not asked again). */
    fun requestPermission(userAgent: String) {
        if (settings.getBool(ESetting.BriaApiEnabled)) notifications.requestAccess(userAgent)
    }
}
