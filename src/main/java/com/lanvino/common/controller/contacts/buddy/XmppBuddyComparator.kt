/*
 * Orders buddies alphabetically, ignoring case, by the sort key that the injected name formatter
 * builds for each buddy.
 */
package com.lanvino.common.controller.contacts.buddy

class XmppBuddyComparator (private val xmppBuddyNameFormatter: XmppBuddyNameFormatter)  : Comparator<XmppBuddy> {

  override fun compare(l: XmppBuddy, r: XmppBuddy) =
      xmppBuddyNameFormatter.formatNameForSorting(l).compareTo(xmppBuddyNameFormatter.formatNameForSorting(r), true)
}
