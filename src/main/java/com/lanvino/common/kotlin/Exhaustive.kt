package com.lanvino.common.kotlin

/**
 * `ensure exhaustive when (x) { ... }`: passing the `when` as an argument makes it an expression,
 * so the compiler requires it to cover every case.
 */
object ensure {
    infix fun <T> exhaustive(value: T): T = value
}
