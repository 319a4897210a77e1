package com.lanvino.common.controller.im

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** Group chats (private rooms with a member list) are on with FeatureGroupChat and GroupChatEnabled. */
class GroupChat(private val settings: Settings) {
    val isEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureGroupChat) && settings.getBool(ESetting.GroupChatEnabled)
}
