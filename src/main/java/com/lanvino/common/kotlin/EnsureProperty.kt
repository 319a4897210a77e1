package com.lanvino.common.kotlin

private val exhaustiveCheck: ensure = ensure

/**
 * `when (x) { ... }.ensure`: reading the `when` as a value makes the compiler require it to cover
 * every case. It gives the [ensure] object, so `ensure exhaustive when ...` reads the same inside a class.
 */
val Any?.ensure: ensure
    get() = exhaustiveCheck
