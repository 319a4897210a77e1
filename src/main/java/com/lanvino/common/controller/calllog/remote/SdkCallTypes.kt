package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

// Call history types in the state bits of a remote sync item.
private const val SDK_CALL_TYPE_INCOMING = 0
private const val SDK_CALL_TYPE_OUTGOING = 1
private const val SDK_CALL_TYPE_MISSED = 2
private const val SDK_CALL_TYPE_FORWARDED = 3
private const val SDK_CALL_TYPE_CONFERENCE = 4
private const val SDK_CALL_TYPE_CONFERENCE_HOSTED = 5
private const val SDK_CALL_TYPE_VOICE_MAIL = 6

// Feature utilization bits of a remote sync item.
private const val SDK_UTILIZATION_VIDEO = 1
private const val SDK_UTILIZATION_HOSTED_COLLAB = 2

/** A call answered on another device is sent as incoming. */
fun CallType.toSdkCallType(): Int = when (this) {
    CallType.INCOMING, CallType.COMPLETED_ELSEWHERE -> SDK_CALL_TYPE_INCOMING
    CallType.OUTGOING -> SDK_CALL_TYPE_OUTGOING
    CallType.MISSED -> SDK_CALL_TYPE_MISSED
    CallType.FORWARDED -> SDK_CALL_TYPE_FORWARDED
    CallType.CONFERENCE -> SDK_CALL_TYPE_CONFERENCE
    CallType.CONFERENCE_HOSTED -> SDK_CALL_TYPE_CONFERENCE_HOSTED
    CallType.VOICE_MAIL -> SDK_CALL_TYPE_VOICE_MAIL
}

/** Unknown types read as incoming. */
@JvmName("callTypeOfSdkCallType")
fun Int.fromSdkCallType(): CallType = when (this) {
    SDK_CALL_TYPE_OUTGOING -> CallType.OUTGOING
    SDK_CALL_TYPE_MISSED -> CallType.MISSED
    SDK_CALL_TYPE_FORWARDED -> CallType.FORWARDED
    SDK_CALL_TYPE_CONFERENCE -> CallType.CONFERENCE
    SDK_CALL_TYPE_CONFERENCE_HOSTED -> CallType.CONFERENCE_HOSTED
    SDK_CALL_TYPE_VOICE_MAIL -> CallType.VOICE_MAIL
    else -> CallType.INCOMING
}

fun fromSdkCallType(sdkCallType: Int): CallType = sdkCallType.fromSdkCallType()

/** The feature utilization bits of the call: video, hosted collaboration. */
@JvmName("utilizationStateOf")
fun CallLogEntity.utilizationStateFromCallType(): Int =
    (if (videoCall) SDK_UTILIZATION_VIDEO else 0) or
            (if (hostedCollab || callType == CallType.CONFERENCE_HOSTED) SDK_UTILIZATION_HOSTED_COLLAB else 0)

fun utilizationStateFromCallType(entity: CallLogEntity): Int = entity.utilizationStateFromCallType()
