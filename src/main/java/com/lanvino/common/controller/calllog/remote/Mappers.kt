/*
 * Converts call history between remote-sync items and local call log entities, in both directions.
 * The inbound path reads the call type from the item's state bits and splits SIP-style from/to
 * strings into a number and a domain. It also attaches the configured SIP account whose
 * user@domain matches the item. The outbound path rebuilds those SIP strings and packs type and
 * feature-utilization bits into the item's state. Both directions keep a conference's identifier
 * in associatedUri and a forwarded call's target in associatedNumber.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.remotesync.CallHistoryBitsHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncCallHistory
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

fun RemoteSyncItem.toCallLogEntity(sync: SipRemoteSync,
                                   settings: Settings,
                                   deviceHash: String,
                                   revision: Long = 0): CallLogEntity {

    // The SDK extracts the call-type bits from the packed state value, and these are then mapped
    // to the local CallType.
    val sdkCallType = sync.GetCallHistoryTypeHelper(state)
    val initialCallType = fromSdkCallType(sdkCallType)
    // Incoming calls whose primary device is another one were answered elsewhere
    val accountCallType = if (deviceHash != callHistory.primaryDeviceHash && initialCallType == CallType.INCOMING) CallType.COMPLETED_ELSEWHERE else initialCallType

    val number: String
    val secondaryNumber: String

    when (accountCallType) {
        CallType.CONFERENCE_HOSTED,
        CallType.CONFERENCE -> {
            number = callHistory.associatedUri
            secondaryNumber = ""
        }
        CallType.OUTGOING -> {
            val destination = this.to
            number = destination.substringBefore('@').substringAfter(':').let {
                if (it.isEmpty()) destination else it
            }
            secondaryNumber = if (destination.contains('@')) {
                destination.substringAfter('@').substringBeforeLast(':')
            } else {
                from.substringAfter('@').substringBeforeLast(':')
            }
        }
        else -> {
            // Every other type reads the remote party from `from`. For example,
            // "sip:2002@host:5060" gives "2002" and "host".
            number = from.substringAfter(':').substringBefore('@')
            secondaryNumber = from.substringAfter('@').substringBeforeLast(':')
        }
    }

    // Picks a SIP account whose user@domain equals the item's account with its scheme prefix
    // removed. If there is no match, accountId is -1 and the username and domain are empty.
    val account = BriaGraph.accounts.getAccount {
        when {
            it.type != EAccountType.Sip -> false
            it.getUserAtDomain() == this@toCallLogEntity.account.substringAfter(':') -> true
            else -> false
        }
    }

    // Only forwarded calls keep associatedNumber. For other types it is not stored.
    val forwardedTo = if (accountCallType == CallType.FORWARDED) callHistory.associatedNumber else ""

    return CallLogEntity(
        remoteName = callHistory.remoteName,
        number = number,
        remoteDomain = secondaryNumber,
        date = clientTimestamp,
        callType = accountCallType,
        hostedCollab = accountCallType == CallType.CONFERENCE_HOSTED,
        deviceName = callHistory.primaryDeviceName,
        unread = !itemRead,
        provisioningUser = settings.getStr(ESetting.ProvisioningUsername),
        accountId = account?.id ?: -1,
        accountUsername = account?.getStr(EAccountSetting.UserName) ?: "",
        accountDomain = account?.getStr(EAccountSetting.Domain) ?: "",
        durationSeconds = callHistory.callDuration,
        serverId = serverID,
        uniqueId = uniqueID,
        syncRevision = revision,
        forwardedTo = forwardedTo,
        deleted = itemDeleted
    )
}

/**
 * timeDelta is added to the local date to produce the item's clientTimestamp.
 */
fun CallLogEntity.toRemoteSyncItem(helper: CallHistoryBitsHelper, timeDelta: Long): RemoteSyncItem {
    val item = RemoteSyncItem()
    item.clientTimestamp = date + timeDelta
    item.setItemRead(!unread)
    item.setItemDeleted(false)
    item.setUniqueID("")
    item.setClientID(this.id.toString())
    item.setItemType(3)
    // Both helpers take the current state and return it with their bits set. The second call
    // therefore builds on the result of the first.
    item.state = helper.setCallHistoryTypeBitsHelper(this.callType.toSdkCallType(), item.state)
    item.state = helper.setCallFeatureUtilizationBitsHelper(this.utilizationStateFromCallType(), item.state)

    val history = RemoteSyncCallHistory()
    history.callDuration = this.durationSeconds
    history.statusCode = 0
    history.remoteName = this.remoteName
    item.callHistory = history

    when (this.callType) {
        in setOf(CallType.CONFERENCE_HOSTED, CallType.CONFERENCE) -> {
            // Conferences use a fixed account and "conference" as from. Their number goes into
            // associatedUri, which is where the inbound conference branch reads it back.
            item.account = "sip:conference@vccs"
            item.callHistory.associatedUri = this.number
            item.from = "conference"
            item.callHistory.associatedNumber = this.accountUsername
            item.to = this.accountUsername
            item.callHistory.remoteName = this.remoteName
        }
        else -> {
            item.account = "sip:${this.accountUsername}@${this.accountDomain}"
            if (this.callType == CallType.OUTGOING) {
                item.to = if (this.remoteDomain == this.accountDomain) this.number else "${this.number}@${this.remoteDomain}"
                item.from = item.account
                item.source = 1
            } else {
                item.to = item.account
                // substringBefore(':') strips any port from the stored domain before it is placed
                // in the URI.
                item.from = "sip:${this.number}@${this.remoteDomain.substringBefore(':')}"
                item.source = 0
            }

            // Writes the forwarded target back to associatedNumber, the field the inbound path
            // reads it from.
            if (this.callType == CallType.FORWARDED) {
                item.callHistory.associatedNumber = this.forwardedTo
            }
        }
    }
    return item
}
