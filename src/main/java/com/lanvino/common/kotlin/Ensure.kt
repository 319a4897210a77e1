package com.lanvino.common.kotlin

/** Runs [block] and returns its value; wrapping a `when` in it makes the `when` an expression, so it must be exhaustive. */
inline fun <T> ensure(block: () -> T): T = block()
