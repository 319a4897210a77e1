/*
 * Builds the account and conversation identifiers of remote sync items from a conversation's
 * participants key, and cuts external ids out of client ids.
 */
package com.lanvino.common.controller.im.remotestorage.xmppsync.converters

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItemUpdate

/**
 * Takes everything before the first colon, so "ab:7" gives "ab"; a clientID without a colon comes
 * back whole.
 */
fun RemoteSyncItemUpdate.parseExternalId() : String = clientID.substringBefore(":")

private val xmppPrefix = ""

fun createSyncXmppConversationId(conversation: ImConversationData): String? {
    val userAdress = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    val imAdress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)
    return if (imAdress != null) {
        "$xmppPrefix:$userAdress:$imAdress"
    } else {
        // A participants key with no IM address gives no conversation id.
        null
    }
}

fun createXmppSyncAccount(conversation: ImConversationData): String {
    val userAdress = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    return "$xmppPrefix:$userAdress"
}

fun parseXmppAccountFromConversation(conversation: ImConversationData): String {
    // The !! throws NullPointerException when the participants key yields no account.
    return BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)!!
}
