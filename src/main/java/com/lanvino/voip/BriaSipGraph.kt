/*
 * Supplies UI objects for the SIP app, built from shared BriaGraph services. The decider and
 * account icons are created once, on first access.
 */
package com.lanvino.voip

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.accounts.AccountIcons
import com.lanvino.voip.ui.main.im.PresenceChangePresenter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter

object BriaSipGraph {

    val imStatusChangePresenterEditabilityDecider: PresenceChangePresenter.EditabilityDecider by lazy {
        createEditabilityDecider()
    }

    val accountIcons: AccountIcons by lazy { createAccountIcons() }

    /**
     * Builds a new adapter on every call, using the caller's span colour.
     */
    fun chatRoomMentionsAdapter(spanForeColor: Int): ChatRoomMentionsAdapter = ChatRoomMentionsAdapter(BriaGraph.application,
            BriaGraph.xmppBuddyNameFormatterHolder, BriaGraph.xmppBuddies, chatRoomMentionsCallback(BriaGraph),
            BriaGraph.CHAT_REPO,
            BriaGraph.chatRoomApi,
            spanForeColor)
}
