package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.ContactNameFormatter

//Same as ContactNameFormatter, but falls back to the SIP address when the formatted
// name is empty, so an empty string is never returned.

class SipBuddyNameFormatter(private val contactNameFormatter: ContactNameFormatter) {

    /**
     * Falls back to the SIP address of the key whenever the contact formatter yields an empty
     * string.
     */
    fun formatNameForDisplay(sipBuddy: SipBuddy) = contactNameFormatter
        .formatNameForDisplay(sipBuddy.contact).ifEmpty { sipBuddy.key.formattedAsEmailAddress }

    fun formatNameForDisplayAndSignifySortOrder(sipBuddy: SipBuddy) = contactNameFormatter
        .formatNameForDisplayAndSignifySortOrder(sipBuddy.contact).ifEmpty { sipBuddy.key.formattedAsEmailAddress }

    /**
     * The same fallback applies to the sort key, so buddies without a name sort by their address.
     */
    fun formatNameForSorting(sipBuddy: SipBuddy) = contactNameFormatter
        .formatNameForSorting(sipBuddy.contact).ifEmpty { sipBuddy.key.formattedAsEmailAddress }
}
