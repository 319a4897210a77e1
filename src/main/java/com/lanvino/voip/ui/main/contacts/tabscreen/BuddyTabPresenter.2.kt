package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter

private const val TAG = "BuddyTabPresenter"

/**
 * Dispatches on the concrete buddy type because each protocol has its own formatter; any Buddy
 * that is neither XmppBuddy nor SipBuddy yields an empty name.
 */
internal fun formatNameForDisplayAndSignifySortOrder(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter
): CharSequence {
    return when (buddy) {
        is XmppBuddy -> xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
        is SipBuddy -> sipBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
        else -> ""
    }
}

/**
 * Same dispatch as above, without the sort-order marking; unknown buddy types also give an empty
 * string.
 */
internal fun formatNameForDisplay(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter
): CharSequence {
    return when (buddy) {
        is XmppBuddy -> xmppBuddyNameFormatter.formatNameForDisplay(buddy)
        is SipBuddy -> sipBuddyNameFormatter.formatNameForDisplay(buddy)
        else -> ""
    }
}
