package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequest.EXmppResponseType
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/**
 * The answers offered for one XMPP buddy request: accept or block.
 */
class BuddyRequestActionPresenter : AbstractPresenter() {

    class Item(val action: EXmppResponseType, val text: String)

    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests

    var buddyRequest: BuddyRequest? = null
        private set

    val items: List<Item>
        get() = listOf(
            Item(EXmppResponseType.Accept, getString(R.string.tAccept)),
            Item(EXmppResponseType.Block, getString(R.string.tBlock))
        )

    /**
     * Finds the pending request with this URI; false (the screen closes) when there is none.
     */
    fun setConfiguration(requestUri: String?): Boolean {
        buddyRequest = buddyRequests.buddyRequestsList.firstOrNull { it.uri == requestUri }
        return buddyRequest != null
    }

    fun handleRequestResponse(action: EXmppResponseType) {
        buddyRequest?.let { buddyRequests.handleXmppResponse(it, action) }
    }
}
