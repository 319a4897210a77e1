package com.lanvino.common.util.kotlin

/**
 * Kotlin's collection functions, for Java callers.
 */
object ListUtils {

    /** Whether every element matches (true for an empty array). */
    @JvmStatic
    fun all(array: IntArray, predicate: (Int) -> Boolean): Boolean = array.all(predicate)

    /** The first element that matches, or null. */
    @JvmStatic
    fun <T> firstOrNull(iterable: Iterable<T>, predicate: (T) -> Boolean): T? = iterable.firstOrNull(predicate)

    /** The elements that match, in order. */
    @JvmStatic
    fun <T> filter(iterable: Iterable<T>, predicate: (T) -> Boolean): List<T> = iterable.filter(predicate)
}
