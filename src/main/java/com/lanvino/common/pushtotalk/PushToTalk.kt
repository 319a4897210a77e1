package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * Push-to-talk as the settings configure it.
 */
class PushToTalk(private val settings: ISettingsReader<ESetting>) {

    /** Whether the client is a push-to-talk-only client (no calls, IM or contacts screens). */
    val pttOnly: Boolean
        get() = settings.getBool(ESetting.PushToTalkOnly)
}
