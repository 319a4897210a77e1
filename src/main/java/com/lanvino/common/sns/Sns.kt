package com.lanvino.common.sns

import android.content.Context
import com.counterpath.sdk.pb.NotificationService
import com.counterpath.sdk.pb.WebSocketSettings
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Utils
import io.reactivex.functions.Function

/** The log tag of the Stretto Notification Service. */
internal const val SNS = "SNS"

/** The WebSocket settings of the notification channel, from its URL. */
internal object WebSocketSettingsMapper : Function<String, WebSocketSettings> {
    override fun apply(url: String): WebSocketSettings = WebSocketSettings().apply { webSocketURL = url }
}

/**
 * The settings of the notification channel: the group and the provisioning user with the
 * provisioning password, the WebSocket, this device and its push token.
 */
internal fun createChannelSettings(
    context: Context,
    group: String,
    username: String,
    settings: Settings,
    webSocketSettings: WebSocketSettings,
    pushToken: String,
): NotificationService.ChannelSettings = NotificationService.ChannelSettings().apply {
    this.webSocketSettings = webSocketSettings
    this.group = group
    this.username = username
    this.password = settings.getStr(ESetting.ProvisioningPassword)
    this.pushToken = pushToken
    this.deviceId = Utils.System.getDeviceId(context)
    this.platform = "Android"
}
