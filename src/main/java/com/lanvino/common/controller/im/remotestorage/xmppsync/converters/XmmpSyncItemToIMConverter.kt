package com.lanvino.common.controller.im.remotestorage.xmppsync.converters

import com.lanvino.common.controller.im.remotestorage.getImStatus
import com.lanvino.common.controller.im.remotestorage.parseRemoteAdr
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

fun RemoteSyncItem.mapXmppSyncItemToIM(clockDiff: Long): InstantMessageData {
    if (itemType != 0) {
        throw (IllegalStateException("Wrong convert function!. $this is not im sync item"))
    }

    return InstantMessageData.InstantMessageDataBuilder()
            .setMessage(content)
            .setStatus(getImStatus())
            .setTime((clientTimestamp - clockDiff).toLong())
            .setModTime(clientTimestamp.toLong())
            .setDeleted(itemDeleted)
            .setExternalId(getUniqueId())
            .setRemoteAddress(parseRemoteAdr())
            .setServerId(serverID.toLong())
            .setXmppThreadId(getThreadId())
            .createInstantMessageData()
}


private fun RemoteSyncItem.getUniqueId(): String {
    verifyAsUID(uniqueID)

    // unique ID of a message consists of thread id and message id separated by :, however the thread id itself can contain :
    // so we need to figure out how many of those: are threadID and how many are messageID
    // so first thing first let's assume that number of : in first "half" is equal to number of : in second "half" e.g DAxA8823124:123123 ( half is determined by size of thread id == size of message id)
    val uids = uniqueID.split(':')
    return if (uids.size >= 4 && uids.size % 2 == 0) {
        // DAxA8823124:123123:DAxA8823124:123123  will get DAxA8823124:123123
        uids.subList(0, uids.size / 2).reduce { acc, uid -> "$acc:$uid" }
    } else {
        uniqueID.substringBefore(':')
    }
}

private fun RemoteSyncItem.getThreadId(): String {
    verifyAsUID(uniqueID)

    // unique id eg : DAxA8823124:123123
    val uids = uniqueID.split(':')
    // covered case above DAxA8823124:123123:DAxA8823124:123123 => 4 % 2 == 0 => will get DAxA8823124:123123
    // if there's different case with various number of parts will use first occurance of ':' to separate thread id from message id
    return if (uids.size >= 4 && uids.size % 2 == 0) {
        uids.subList(uids.size / 2, uids.size).reduce { acc, uid -> "$acc:$uid" }
    } else {
        uniqueID.substringAfter(':')
    }
}

private fun verifyAsUID(uid: String) {
    if (!uid.contains(':')) {
        throw (IllegalArgumentException("UID should contain :"))
    }
}
