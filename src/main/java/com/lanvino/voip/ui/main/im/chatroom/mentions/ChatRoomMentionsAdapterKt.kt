/*
 * Builds the mention item list: members sorted by their sort name, followed by the known at-items
 * sorted by atText, then narrowed by ChatRoomMentionsAdapter.filter. buddyIsAMatch decides whether
 * a buddy fits the query.
 */
@file:JvmName("ChatRoomMentionsAdapterKt")

package com.lanvino.voip.ui.main.im.chatroom.mentions

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uireusable.dataprovider.QueryFilter

/**
 * A case-insensitive prefix match on the raw JID wins first. Otherwise the display name is checked
 * against the query split into tokens by QueryFilter.
 */
internal fun buddyIsAMatch(buddyItem: ChatRoomMentionItem.BuddyItem, searchStringWithoutAt: CharSequence): Boolean {
    // Match the buddy's JID against the search string.
    if (buddyItem.buddy.key.jid.rawValue.startsWith(searchStringWithoutAt, true)) {
        return true
    }
    // Otherwise match the display name against the query tokens.
    val filter = QueryFilter(PackedColor(0))
    val queryTokens = QueryFilter.getQueryTokens(searchStringWithoutAt.toString())
    if (filter.isMatch(buddyItem.displayName, queryTokens)) {
        return true
    }
    return false
}

/**
 * Plain String comparison, so ordering is case-sensitive.
 */
private val chatRoomMentionsAtItemComparator = Comparator<ChatRoomMentionAtItem> { a, b ->
    a.atText.compareTo(b.atText)
}

private const val TAG = "ChatRoomMentionsAdapter"

/**
 * With no members, the result is empty even when an at-item would match the query.
 */
fun calcDisplayedData(xmppBuddyNameFormatter: XmppBuddyNameFormatter, members: List<XmppBuddy>, getString: (Int)->String, filterString: String?): List<ChatRoomMentionItem> {
    if (members.isEmpty()) {
        return emptyList()
    }

    val memberItems = members
            .sortedBy { xmppBuddyNameFormatter.formatNameForSorting(it) }
            .map { member -> ChatRoomMentionItem.BuddyItem(member, xmppBuddyNameFormatter.formatNameForDisplay(member).toString()) as ChatRoomMentionItem }

    val atBuddyItems: List<ChatRoomMentionItem> = ChatRoomMentionAtItem.getKnownItems(getString)
            .sortedWith(chatRoomMentionsAtItemComparator)
            .map { ChatRoomMentionItem.AtItem(it) as ChatRoomMentionItem }

    // Members always come before the at-items, and filtering keeps this order.
    val allItems = memberItems + atBuddyItems
    return ChatRoomMentionsAdapter.filter(allItems, filterString)
}
