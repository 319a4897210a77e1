package com.lanvino.common.controller.calllog.db.pttcalllogtable

/**
 * One push-to-talk session in the call log. remoteId is the peer address (one to one) or the
 * channel id (one to many).
 */
data class PttCallLogEntity(
    var id: Long = 0,
    var provisioningUser: String = "",
    var sessionType: PttSessionType = PttSessionType.ONE_TO_ONE,
    var callType: PttCallType = PttCallType.INCOMING,
    var createdAt: Long = System.currentTimeMillis(),
    var remoteId: String = "",
    var remoteDisplayName: String = "",
    var seen: Boolean = false
)
