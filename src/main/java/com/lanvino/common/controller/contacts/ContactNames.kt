package com.lanvino.common.controller.contacts

/**
 * A sort key carries no styling: the formatted name as plain text, trimmed.
 */
fun formatNameForSorting(name: CharSequence): String = name.toString().trim()

@JvmName("formatNameForSortingExt")
fun CharSequence.formatNameForSorting(): String = formatNameForSorting(this)

/**
 * Compares sort keys the way the contact lists are ordered: names starting with a letter come
 * first, empty names last, and names are compared ignoring case.
 */
fun compareNames(name1: String?, name2: String?): Int {
    val n1 = name1.orEmpty()
    val n2 = name2.orEmpty()
    if (n1.isEmpty() || n2.isEmpty()) {
        return n2.length.coerceAtMost(1) - n1.length.coerceAtMost(1)
    }
    val letter1 = n1[0].isLetter()
    val letter2 = n2[0].isLetter()
    if (letter1 != letter2) {
        return if (letter1) -1 else 1
    }
    return n1.compareTo(n2, ignoreCase = true)
}
