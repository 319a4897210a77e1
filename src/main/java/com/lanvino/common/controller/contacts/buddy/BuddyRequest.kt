package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account

/**
 * A request from [uri] to see the user's presence, received on [account]. [isNew] stays true until
 * the user has been told about it.
 */
data class BuddyRequest(
    val uri: String,
    val displayName: String?,
    val account: Account?,
    val type: EBuddyRequestType,
    var isNew: Boolean
) {
    enum class EBuddyRequestType {
        Xmpp,
        Genband
    }

    /** The user's answer to an XMPP subscription request. */
    enum class EXmppResponseType {
        Accept,
        Block
    }
}
