package com.lanvino.common.controller.presence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/** The statuses the user can choose for the own presence, online status as branded. */
class PresenceStatuses(private val settings: ISettingsReader<ESetting>) {
    val list: List<EPresenceStatus>
        get() = listOf(
            EPresenceStatus.getBrandedOnlineStatus(settings),
            EPresenceStatus.Away,
            EPresenceStatus.Busy,
            EPresenceStatus.OnThePhone,
            EPresenceStatus.DoNotDisturb,
            EPresenceStatus.AppearOffline
        )
}
