package com.lanvino.common.controller.im.storiodb.entities

/**
 * The state of a file transfer message, kept in bits 1..4 of its status (see
 * [InstantMessageData]).
 */
enum class MessageFlag(val value: Int) {
    /** Outgoing: not started yet. Incoming: waiting for the user to accept or decline. */
    WAITING(0),
    IN_PROGRESS(2),
    FAILED(4),
    COMPLETED(6),
    INCOMING_FT_REJECTED(8),
    /** Outgoing: cancelled here, or the file is missing. Incoming: cancelled here. */
    OUT_FT_LOCAL_CANCEL(10),
    REMOTE_CANCEL(12),
    UNKNOWN_ERROR(14),
    /** Incoming, still waiting, while another item of the same transfer has been accepted. */
    INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO(16),
    /** Incoming, accepted, data not flowing yet. */
    INCOMING_FT_RECEIVING(18);

    companion object {
        const val MASK = 0x1E

        @JvmStatic
        fun allStates(): IntArray = values().map { it.value }.toIntArray()

        @JvmStatic
        fun fromStatus(status: Int): MessageFlag? = values().firstOrNull { it.value == status and MASK }
    }
}
