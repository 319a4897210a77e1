/*
 * Declares the mutable fields of one call-log record (remote party, owning account, timing, sync
 * identifiers and read, deleted and video flags), so implementations such as CallLogEntity can be
 * copied field by field.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

interface CallLog {
    var number: String
    var callType: CallType
    var date: Long
    var durationSeconds: Int
    var provisioningUser: String
    var accountId: Int
    var accountUsername: String
    var accountDomain: String
    var remoteDomain: String
    var remoteName: String
    var recordFileName: String
    var forwardedTo: String
    var hostedCollab: Boolean
    var externalId: String
    var unread: Boolean
    var uniqueId: String
    var serverId: Long
    var syncRevision: Long
    var deviceName: String
    var deleted: Boolean
    var videoCall: Boolean
}
