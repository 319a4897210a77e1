package com.lanvino.common.controller.im.roomdb.entities

/**
 * How far an incoming chat room message has been seen: not yet, only swiped away from the
 * notification, or read. Each state's stored [code] is also its constant `value`, for queries.
 */
sealed class MessageReadState(val code: Int) {
    object NOT_SWIPED : MessageReadState(0) {
        const val value = 0
    }

    object SWIPED : MessageReadState(1) {
        const val value = 1
    }

    object READ : MessageReadState(2) {
        const val value = 2
    }

    override fun toString(): String = javaClass.simpleName

    companion object {
        @JvmStatic
        fun fromCode(code: Int): MessageReadState = when (code) {
            SWIPED.code -> SWIPED
            READ.code -> READ
            else -> NOT_SWIPED
        }
    }
}
