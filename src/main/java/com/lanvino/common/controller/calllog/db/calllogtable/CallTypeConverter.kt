package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * Stores a call type as its name.
 */
class CallTypeConverter {

    fun fromCallType(callType: CallType): String = callType.name

    fun toCallType(value: String): CallType = CallType.valueOf(value)
}
