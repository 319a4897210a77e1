package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/**
 * The answers offered for one Genband friend request: accept (the requester becomes a friend in
 * the personal address book) or decline.
 */
class GenbandBuddyRequestActionPresenter : AbstractPresenter() {

    enum class Action { ACCEPT, DECLINE }

    class Item(val action: Action, val text: String)

    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests
    private val genbandContactModule: GenbandContactModule
        get() = BriaGraph.genbandContactModule!!

    var buddyRequest: BuddyRequest? = null
        private set

    val items: List<Item>
        get() = listOf(
            Item(Action.ACCEPT, getString(R.string.tAccept)),
            Item(Action.DECLINE, getString(R.string.tDecline))
        )

    /**
     * Finds the pending request with this URI; false (the screen closes) when there is none.
     */
    fun setConfiguration(requestUri: String?): Boolean {
        buddyRequest = buddyRequests.buddyRequestsList.firstOrNull { it.uri == requestUri }
        return buddyRequest != null
    }

    /**
     * Either answer takes the request off the pending list (as the buddy requests' accept or
     * block); an accepted requester is added to the address book.
     */
    fun handleFriendRequestResponse(action: Action) {
        val request = buddyRequest ?: return
        if (action == Action.ACCEPT) {
            genbandContactModule.addAddressBookEntry(GenbandContactDataConversion.getDataObject(request))
            buddyRequests.handleXmppResponse(request, BuddyRequest.EXmppResponseType.Accept)
        } else {
            buddyRequests.handleXmppResponse(request, BuddyRequest.EXmppResponseType.Block)
        }
    }
}
