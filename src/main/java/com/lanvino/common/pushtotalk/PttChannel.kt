package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

/**
 * A provisioned push-to-talk channel: its name (the channel id), whether the user pinned it and
 * whether it is enabled.
 */
data class PttChannel(
    val name: String,
    val pinned: Boolean,
    val enabled: Boolean
)

/**
 * One channel object per provisioned channel id, in provisioning order; pinned and enabled come
 * from whether the id is among the pinned and enabled ids.
 */
fun mapToPttChannelObjects(
    channelIds: List<String>,
    pinnedChannels: List<String>,
    enabledChannels: List<String>
): List<PttChannel> =
    channelIds.map { PttChannel(it, pinnedChannels.contains(it), enabledChannels.contains(it)) }

/**
 * Enables a disabled channel or disables an enabled one, by adding its name to or removing it from
 * the enabled channels setting.
 */
fun toggleEnabledState(pttChannel: PttChannel, settings: Settings) {
    Log.d("PttChannel", "Toggling enabled state for ${pttChannel.name}")

    val current = settings.getList(ESetting.PttEnabledChannels, String::class.java)
    val new = if (pttChannel.enabled) current.minus(pttChannel.name) else current.plus(pttChannel.name)
    settings.set(ESetting.PttEnabledChannels, new)
}
