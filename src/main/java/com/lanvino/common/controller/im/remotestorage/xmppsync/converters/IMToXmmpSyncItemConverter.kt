/*
 * Converts a stored instant message of an XMPP conversation into a RemoteSyncItem for remote sync.
 * The account, the conversation id and the sender/recipient come from the conversation's
 * participants key, using the Util.kt helpers.
 */
package com.lanvino.common.controller.im.remotestorage.xmppsync.converters

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

fun InstantMessageData.mapImToXmppSyncItem(conversation: ImConversationData): RemoteSyncItem {
    // Non-XMPP conversations are rejected with IllegalStateException before anything is built.
    if (!conversation.isXmpp) {
        throw (IllegalStateException("Wrong converter!. $this is not xmpp chat"))
    }

    return RemoteSyncItem().apply {
        account = createXmppSyncAccount(conversation)
        itemType = 0
        uniqueID = this@mapImToXmppSyncItem.uniqueID
        conversationID = createSyncXmppConversationId(conversation)

        if (this@mapImToXmppSyncItem.isIncoming) {
            from = remoteAddress
            to = parseXmppAccountFromConversation(conversation)
            state = 1
            source = 0
        } else {
            from = parseXmppAccountFromConversation(conversation)
            to = remoteAddress
            state = 0
            source = 1
        }

        content = message
        contentType = "text/utf8"
        // Inside apply this reads the item's own uniqueID, which is set above, so clientID equals
        // the message id only while that assignment comes first.
        clientID = uniqueID
        clientTimestamp = time
        itemDeleted = deleted
        itemRead = isRead
    }

}
