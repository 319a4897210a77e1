package com.lanvino.common.kotlin

import com.lanvino.common.util.Log

/**
 * Runs the block and logs, instead of throwing, any exception it ends with: for work whose failure
 * must not disturb the caller (metrics, logging).
 */
inline fun catch_(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        Log.ex(e)
    }
}
