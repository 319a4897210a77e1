package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter

private const val TAG = "BuddyPickerPresenter"

/**
 * Buddies that are neither XMPP nor SIP get an empty name.
 */
internal fun getName(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter,
): CharSequence = when (buddy) {
    is XmppBuddy -> xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
    is SipBuddy -> sipBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
    else -> ""
}

/**
 * Other buddy types get an empty key, so they sort together ahead of any named buddy when compared
 * as strings.
 */
internal fun getSortKey(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter,
): String = when (buddy) {
    is XmppBuddy -> xmppBuddyNameFormatter.formatNameForSorting(buddy)
    is SipBuddy -> sipBuddyNameFormatter.formatNameForSorting(buddy).toString()
    else -> ""
}
