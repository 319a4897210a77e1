/*
 * Holds one call-log record as a data class implementing CallLog, with a default for every field.
 * A blank entry is an unread incoming call, stamped with the creation time and account id -1. The
 * secondary constructor turns any CallLog into a new entity. getRemoteDomain picks the domain to
 * show for the call, looking up the owning account through IAccounts when the number is numeric
 * and the remote domain is an IP.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.messagingandpresence.userAtDomain
import com.lanvino.common.util.Validator

/**
 * id is not part of CallLog, but as a constructor property it is included in the generated equals,
 * hashCode and copy alongside the interface fields.
 */
data class CallLogEntity constructor(
    var id: Long = 0,
    override var number: String = "",
    override var callType: CallType = CallType.INCOMING,
    override var date: Long = System.currentTimeMillis(),
    override var durationSeconds: Int = 0,
    override var provisioningUser: String = "",
    override var accountId: Int = -1,
    override var accountUsername: String = "",
    override var accountDomain: String = "",
    override var remoteDomain: String = "",
    override var remoteName: String = "",
    override var recordFileName: String = "",
    override var forwardedTo: String = "",
    override var hostedCollab: Boolean = false,
    override var externalId: String = "",
    override var unread: Boolean = true,
    override var uniqueId: String = "",
    override var serverId: Long = 0,
    override var syncRevision: Long = 0,
    override var deviceName: String = "",
    override var deleted: Boolean = false,
    override var videoCall: Boolean = false
) : CallLog {

    /**
     * CallLog has no id, so every copy starts with id 0, while all twenty-one interface fields are
     * taken from the source.
     */
    constructor(callLog: CallLog) : this(
        id = 0,
        number = callLog.number,
        callType = callLog.callType,
        date = callLog.date,
        durationSeconds = callLog.durationSeconds,
        provisioningUser = callLog.provisioningUser,
        accountId = callLog.accountId,
        accountUsername = callLog.accountUsername,
        accountDomain = callLog.accountDomain,
        remoteDomain = callLog.remoteDomain,
        remoteName = callLog.remoteName,
        recordFileName = callLog.recordFileName,
        forwardedTo = callLog.forwardedTo,
        hostedCollab = callLog.hostedCollab,
        externalId = callLog.externalId,
        unread = callLog.unread,
        uniqueId = callLog.uniqueId,
        serverId = callLog.serverId,
        syncRevision = callLog.syncRevision,
        deviceName = callLog.deviceName,
        deleted = callLog.deleted,
        videoCall = callLog.videoCall
    )

    // For numeric numbers with an IP remote domain, the owning account may ask to use its own domain instead;
    // any port suffix is dropped.
    fun getRemoteDomain(accounts: IAccounts): String {
        return (if (Validator.isNumeric(number) &&
                (Validator.isValidIpAddress(remoteDomain) ||
                        Validator.isValidIPAddressPortCombination(remoteDomain))) {
            val account = accounts.getAccount(object : IAccountsFilter {
                override fun pass(a: Account): Boolean {
                    // The owning account is found by comparing its userAtDomain with
                    // accountUsername and accountDomain joined by @.
                    return (a.userAtDomain == "$accountUsername@$accountDomain")
                }
            })
            // If no account matches, stripping stays off and the remote IP domain is kept.
            val stripForeignDomain = account != null && account.getBool(EAccountSetting.StripForeignDomain)
            if (stripForeignDomain) accountDomain else remoteDomain
        } else remoteDomain).substringBefore(':')
    }

    /**
     * Leaves out id, date, account and sync fields, so log output shows only the number, type,
     * remote party and deleted flag.
     */
    override fun toString(): String {
        return "CallLogEntity [number = $number, callType = $callType, remoteDomain = $remoteDomain, " +
                "remoteName = $remoteName, deleted = $deleted]"
    }
}
