package com.lanvino.common.rx

/**
 * A value that may be missing, for Rx streams, which cannot carry nulls.
 */
class Optional<T : Any>(private val nullable: T?) {

    /** Whether a value is present. */
    val hasValue: Boolean
        get() = nullable != null

    /** The value; throws [NoSuchElementException] when it is missing. */
    val value: T
        get() = nullable ?: throw NoSuchElementException("Optional value is missing")

    /** The value, or null when it is missing. */
    fun asNullable(): T? = nullable

    override fun equals(other: Any?): Boolean = other is Optional<*> && other.nullable == nullable

    override fun hashCode(): Int = nullable?.hashCode() ?: 0

    override fun toString(): String = if (nullable == null) "Optional.missing" else "Optional($nullable)"

    companion object {

        /** An Optional without a value. */
        @JvmStatic
        fun <T : Any> missing(): Optional<T> = Optional(null)

        /** An Optional with the given (non-null) value. */
        @JvmStatic
        fun <T : Any> strict(value: T): Optional<T> = Optional(value)

        /** An Optional with the value, or a missing one if the value is null. */
        @JvmStatic
        fun <T : Any> fromNullable(value: T?): Optional<T> = Optional(value)
    }
}
