package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph

/** Mentions are typed by display name in chat rooms only. */
fun ConvPresenter.mentionDisplayName(): Boolean = isChatRoom

/**
 * The member of the presenter's chat room shown under [displayName], or null when no member has
 * that name.
 */
fun ConvPresenter.contactSearch(displayName: String): XmppBuddy? {
    val room = chatRoom ?: return null
    val formatter = BriaGraph.xmppBuddyNameFormatterHolder.current
    return BriaGraph.xmppBuddies.allBuddies
            .filter { room.memberKeys.contains(it.key) }
            .firstOrNull { formatter.formatNameForDisplay(it).toString() == displayName }
}

val ConvPresenter.collaborationController: CollaborationController
    get() = BriaGraph.collaborationController
