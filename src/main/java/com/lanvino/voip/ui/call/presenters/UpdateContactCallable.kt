/*
 * Callable that finds a call's contact by its search data and name, returning the legacy contact
 * or null.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.modules.BriaGraph

import java.util.concurrent.Callable

private class UpdateContactCallable(private val callInfo: CallInfo) : Callable<Contact?> {
    override fun call(): Contact? {
        val searchData = callInfo.searchData
        // For direction 1 an empty name is passed instead of the remote display name.
        val s = if (callInfo.direction == 1) "" else callInfo.remoteDisplayName
        val result = BriaGraph.findContactByNumberAndName(searchData, s)
        return result?.legacyContactResult
    }
}
