/*
 * Builds a name from optional first and last parts: blank parts are dropped and the rest are
 * joined with one space in the requested order. When asked to signify the sort order and both
 * parts are present, the sorted-by part becomes bold in a spanned string. Sort keys reuse the same
 * builder, with an order taken from the sort setting and no styling.
 */
package com.lanvino.common.controller.contacts

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

/**
 * Formats a plain first and last name pair (directory entries), in the arrangement for display and
 * by the sort order for sorting.
 */
class CommonNameFormatter(
    private val arrangeNamesForDisplay: ContactNamesArrangement,
    private val sortBy: ContactsSortBy
) {
    fun formatNameForDisplay(firstName: String?, lastName: String?): CharSequence =
        formatName(firstName, lastName, arrangeNamesForDisplay, null)

    /** Emphasizes the name part the list is sorted by, when both parts are present. */
    fun formatNameForDisplayAndSignifySortOrder(firstName: String?, lastName: String?): CharSequence =
        formatName(firstName, lastName, arrangeNamesForDisplay, sortBy)

    /**
     * The sort key puts the sorted-by part first, whatever the display arrangement: with LastName,
     * first "Ann" and last "Lee" give the key "Lee Ann".
     */
    fun formatNameForSorting(firstName: String?, lastName: String?): String {
        val arrangeNamesForSorting = when (sortBy) {
            ContactsSortBy.FirstName -> ContactNamesArrangement.FirstNameThenLastName
            ContactsSortBy.LastName -> ContactNamesArrangement.LastNameThenFirstName
        }
        return formatNameForSorting(formatName(firstName, lastName, arrangeNamesForSorting, null))
    }

    private fun formatName(
        firstName: String?,
        lastName: String?,
        arrangeNames: ContactNamesArrangement,
        sortOrderToSignify: ContactsSortBy?
    ): CharSequence {
        // When either part is blank, nothing is made bold and a plain joined String is returned.
        val emphasize = sortOrderToSignify != null && !firstName.isNullOrBlank() && !lastName.isNullOrBlank()
        fun bold(name: String?): CharSequence? =
            name?.let { SpannableString(it).apply { setSpan(StyleSpan(Typeface.BOLD), 0, it.length, 0) } }

        val first: CharSequence? = if (emphasize && sortOrderToSignify == ContactsSortBy.FirstName) bold(firstName) else firstName
        val last: CharSequence? = if (emphasize && sortOrderToSignify == ContactsSortBy.LastName) bold(lastName) else lastName
        val parts = (if (arrangeNames == ContactNamesArrangement.FirstNameThenLastName) listOf(first, last) else listOf(last, first))
            .filterNotNull()
            .filter { it.isNotBlank() }

        if (!emphasize) {
            return parts.joinToString(" ")
        }
        // Appending each part with a trailing space keeps its bold span; trimEnd then removes the
        // last space, giving "Ann Lee" with Lee bold when sorting by LastName.
        val builder = SpannableStringBuilder()
        parts.forEach { builder.append(it).append(" ") }
        return builder.trimEnd()
    }
}
