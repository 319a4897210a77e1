package com.lanvino.voip

import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.accounts.AccountIcons
import com.lanvino.voip.ui.main.im.PresenceChangePresenter

/** Decides from the graph's settings and accounts whether the own presence can be changed. */
internal fun createEditabilityDecider(): PresenceChangePresenter.EditabilityDecider =
        PresenceChangePresenter.EditabilityDecider(BriaGraph.settings, BriaGraph.accounts)

/** The strings of the mentions drop-down, from the graph's application. */
internal fun chatRoomMentionsCallback(graph: BriaGraph): (Int) -> String = { graph.getString(it) }

internal fun createAccountIcons(): AccountIcons = AccountIcons()
