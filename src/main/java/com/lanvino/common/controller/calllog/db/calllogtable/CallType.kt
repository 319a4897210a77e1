package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * Kind of a call log row.
 */
enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    CONFERENCE,
    CONFERENCE_HOSTED,
    FORWARDED,
    COMPLETED_ELSEWHERE,
    VOICE_MAIL
}
