package com.lanvino.voip.ui.main.calllog.util

import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.DrawableRes
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase

/** Both lists hold equal items (full data set) in the same order. */
fun isEqual(first: List<CallLogItemBase>, second: List<CallLogItemBase>): Boolean =
    first.size == second.size && first.indices.all { first[it].equalsByFullDataSet(second[it]) }

/** The same as [isEqual] of the two lists. */
@JvmName("isEqualTo")
fun List<CallLogItemBase>.isEqual(other: List<CallLogItemBase>): Boolean = isEqual(this, other)

/** The icon of the call type. */
@DrawableRes
fun CallType.getCallTypeIconResId(): Int = when (this) {
    CallType.OUTGOING -> android.R.drawable.sym_call_outgoing
    CallType.MISSED -> android.R.drawable.sym_call_missed
    CallType.CONFERENCE -> R.drawable.ic_calllog_conference
    CallType.CONFERENCE_HOSTED -> R.drawable.ic_calllog_hosted_conference
    CallType.VOICE_MAIL -> R.drawable.ic_voice_mail
    else -> android.R.drawable.sym_call_incoming
}

/** What happened with the call; deviceName names the device that answered it elsewhere. */
fun CallType.getCallInfoText(deviceName: String, context: Context): String = when (this) {
    CallType.OUTGOING -> context.getString(R.string.tCallLogOutgoingCall)
    CallType.MISSED -> context.getString(R.string.tCallLogMissedCall)
    CallType.FORWARDED -> context.getString(R.string.tCallLogForwardedCall)
    CallType.CONFERENCE, CallType.CONFERENCE_HOSTED -> context.getString(R.string.tConference)
    CallType.VOICE_MAIL -> context.getString(R.string.tVoiceMail)
    CallType.COMPLETED_ELSEWHERE ->
        if (deviceName.isEmpty()) context.getString(R.string.tCallLogCompletedElsewhereNoDevice)
        else context.getString(R.string.tCallLogCompletedElsewhere, deviceName)
    CallType.INCOMING -> context.getString(R.string.tCallLogIncomingCall)
}

/** Date and time of the call (milliseconds), in the device's format. */
fun Long.getCallDate(context: Context): String =
    DateUtils.formatDateTime(context, this, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

/** The duration (seconds) as h:mm:ss or mm:ss. */
fun Int.getCallDuration(context: Context): String = DateUtils.formatElapsedTime(toLong())
