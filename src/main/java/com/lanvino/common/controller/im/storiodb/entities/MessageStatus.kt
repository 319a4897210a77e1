/*
 * Wraps a file-transfer status word in a mutable holder. The prefix is read from bits 8 to 11
 * through PREFIX_MASK, the state through MessageFlag.fromStatus, and setFlag rewrites only the
 * state bits. The companion's static checks work on raw ints, so entities and list rows test a
 * status without creating a MessageStatus.
 */
package com.lanvino.common.controller.im.storiodb.entities

/**
 * A file transfer status word: prefix (direction and kind), [MessageFlag] state and read mark.
 */
class MessageStatus(var intValue: Int) {

    val prefix: Int get() = intValue and PREFIX_MASK

    val flag: MessageFlag? get() = MessageFlag.fromStatus(intValue)

    /** Replaces the state, keeping the prefix and the read mark. */
    fun setFlag(flag: MessageFlag) {
        // Clears bits 1 to 4 and ORs in the new state. Example: 775 (768, 6, read) becomes 769,
        // then 771 with IN_PROGRESS.
        intValue = (intValue and MessageFlag.MASK.inv()) or flag.value
    }

    fun moveToProgress() = setFlag(MessageFlag.IN_PROGRESS)

    fun isIncomingFT(): Boolean = isIncomingTransferStatus(intValue)

    fun isOutgoingFT(): Boolean = isOutgoingTransferStatus(intValue)

    /**
     * This check does not look at the direction of the transfer.
     */
    fun isInProgress(): Boolean = flag == MessageFlag.IN_PROGRESS || flag == MessageFlag.INCOMING_FT_RECEIVING

    fun isWaitingForUserPrompt(): Boolean = isIncomingFT() &&
            (flag == MessageFlag.WAITING || flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO)

    fun isOutgoingPending(): Boolean = isOutgoingFT() && flag == MessageFlag.WAITING

    fun isRejected(): Boolean = flag == MessageFlag.INCOMING_FT_REJECTED

    override fun toString(): String = "MessageStatus($intValue)"

    companion object {
        const val READ_BIT = 1
        /**
         * The prefixes are 0x100, 0x200, 0x300 and 0x400, all inside this mask.
         */
        const val PREFIX_MASK = 0xF00
        const val PREFIX_OUTGOING_FILE = 256
        const val PREFIX_OUTGOING_IMAGE = 512
        const val PREFIX_INCOMING_FILE = 768
        const val PREFIX_INCOMING_IMAGE = 1024

        fun fromStatusId(status: Int): MessageStatus = MessageStatus(status)

        @JvmStatic
        fun isTransferStatus(status: Int): Boolean = status and PREFIX_MASK != 0

        @JvmStatic
        fun isIncomingTransferStatus(status: Int): Boolean {
            val prefix = status and PREFIX_MASK
            return prefix == PREFIX_INCOMING_FILE || prefix == PREFIX_INCOMING_IMAGE
        }

        @JvmStatic
        fun isOutgoingTransferStatus(status: Int): Boolean {
            val prefix = status and PREFIX_MASK
            return prefix == PREFIX_OUTGOING_FILE || prefix == PREFIX_OUTGOING_IMAGE
        }
    }
}
