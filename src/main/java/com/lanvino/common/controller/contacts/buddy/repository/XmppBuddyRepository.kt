package com.lanvino.common.controller.contacts.buddy.repository

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey

/**
 * Persistent storage of XMPP buddies.
 */
interface XmppBuddyRepository {
    /**
     * Gets all buddies associated with the specified accounts.
     * [accounts] - Xmpp account id's to fill in the buddies.
     */
    fun getAllBuddies(accounts: List<String>): List<XmppBuddy>
    /**
     * Returns every stored buddy across all accounts.
     */
    fun getAllBuddies(): List<XmppBuddy>
    /**
     * Returns null when no buddy is stored for the key.
     */
    fun getBuddy(key: XmppChatParticipantKey): XmppBuddy?
    fun putBuddy(buddy: XmppBuddy)
    fun deleteBuddy(buddyKey: XmppChatParticipantKey)
    fun deleteBuddies(buddiesToDelete: List<XmppChatParticipantKey>)
    /**
     * Releases the underlying storage; the repository should not be used afterwards.
     */
    fun close()
}
