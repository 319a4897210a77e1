package com.lanvino.common.util

/**
 * The outcome of an operation: a [Success] with its value or a [Failure] with its reason.
 */
sealed class Result<out S, out F> {

    data class Success<out S>(val value: S) : Result<S, Nothing>()

    data class Failure<out F>(val value: F) : Result<Nothing, F>()
}
