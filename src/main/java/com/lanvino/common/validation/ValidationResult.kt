package com.lanvino.common.validation

import kotlin.reflect.KProperty1

/**
 * The outcome of checking an object's properties: valid when no property has an error.
 */
class ValidationResult<T>(val errors: List<Error<T>>) {

    /** A property of [T] that failed its check, with the message to show for it. */
    class Error<T>(val property: KProperty1<T, *>, val errorMessage: String)

    val isValid: Boolean
        get() = errors.isEmpty()
}
