/*
 * Picks one dialable address for a local contact or an XMPP buddy, trying each source in a fixed
 * order.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact

/**
 * Tries the SIP address, then the first non-empty softphone number, then the first non-empty phone
 * number. For example, an empty SIP address with softphones "" and "100" yields "100"; if every
 * source is empty the result is null.
 */
fun getSipUri(contact: Contact): String? =
    contact.sipAddress.takeUnless { it.isNullOrEmpty() }
        ?: contact.softphones.map { it.number }.firstOrNull { it.isNotEmpty() }
            .takeUnless { it.isNullOrEmpty() }
        ?: contact.phones.map { it.number }.firstOrNull { it.isNotEmpty() }

/**
 * Tries the softphone, then the preferred phone's number, then the first phone's number, which
 * unlike the earlier steps is returned even when empty.
 */
fun getSipUri(xmppBuddy: XmppBuddy): String? =
    xmppBuddy.vCard.softphone.takeUnless { it.isNullOrEmpty() }
        ?: xmppBuddy.vCard.phoneList.firstOrNull { it.isPreferred }?.number?.takeUnless { it.isNullOrEmpty() }
        ?: xmppBuddy.vCard.phoneList.firstOrNull()?.number
