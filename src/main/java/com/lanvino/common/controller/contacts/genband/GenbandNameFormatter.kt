/*
 * Builds the display text and the sort key for directory contacts from their first, last and nick
 * names. The instance methods supply the arrangement and sort order given to the constructor, pass
 * through the private formatName, and end in the companion function
 * formatNameFromAddressBookEntry, which can also be called directly. When a sort order is to be
 * signified and both names exist, the name that matches the sort order is made bold and a
 * Spannable result is returned. Otherwise the result is a plain space-joined String.
 */
package com.lanvino.common.controller.contacts.genband

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactNamesArrangement.FirstNameThenLastName
import com.lanvino.common.controller.contacts.ContactNamesArrangement.LastNameThenFirstName
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.formatNameForSorting

/**
 * Handles formatting of contact names for contacts retrieved from a (Genband) directory.
 */
class GenbandNameFormatter(private val arrangeNamesForDisplay: ContactNamesArrangement, private val sortBy: ContactsSortBy) {
    /**
     * Uses the constructor's display arrangement with no bolding; with extendedNameWithPipe the
     * nickname follows the names after a pipe.
     */
    fun formatNameForDisplay(friendDataObject: FriendDataObject, extendedNameWithPipe: Boolean = true): CharSequence =
        formatName(friendDataObject, arrangeNamesForDisplay, false, extendedNameWithPipe)

    /**
     * Formats the name for display, emphasizing the name part that matches the current sort order.
     */
    fun formatNameForDisplayAndSignifySortOrder(friendDataObject: FriendDataObject, extendedNameWithPipe: Boolean = true): CharSequence =
        formatName(friendDataObject, arrangeNamesForDisplay, true, extendedNameWithPipe)

    /**
     * The sort key follows sortBy, not the display arrangement. For first name John and last name
     * Smith, LastName sorting gives "Smith John", so the list orders by the chosen field. The
     * nickname is still appended because extendedNameWithPipe defaults to true.
     */
    fun formatNameForSorting(friendDataObject: FriendDataObject): String {
        val arrangeNamesForSorting: ContactNamesArrangement = when (sortBy) {
            ContactsSortBy.FirstName -> { FirstNameThenLastName }
            ContactsSortBy.LastName -> { LastNameThenFirstName }
        }
        return formatNameForSorting(formatName(friendDataObject, arrangeNamesForSorting, false))
    }

    /**
     * The arrangeNamesForDisplay parameter shadows the class property, so sorting can pass its own
     * arrangement. Passing false for signifySortOrder sends null, which turns bolding off.
     */
    private fun formatName(friendDataObject: FriendDataObject, arrangeNamesForDisplay: ContactNamesArrangement, signifySortOrder: Boolean, extendedNameWithPipe: Boolean = true) : CharSequence {
        val signifySortOrderAccordingTo = if (signifySortOrder) sortBy else null
        return formatNameFromAddressBookEntry(friendDataObject, arrangeNamesForDisplay, signifySortOrderAccordingTo, extendedNameWithPipe)
    }

    companion object {
        fun formatNameFromAddressBookEntry(
            friendDataObject: FriendDataObject,
            arrangeNames: ContactNamesArrangement,
            sortOrderToSignify: ContactsSortBy?,
            extendedNameWithPipe: Boolean = true
        ) : CharSequence{
            // The span covers the whole string; a null or blank value is returned as it is.
            fun boldIfNotBlank(it: String?): CharSequence? = if (!it.isNullOrBlank()) {
                SpannableString.valueOf(it).apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, 0) }
            } else { it }

            val hasFirstName = !friendDataObject.firstName.isNullOrEmpty()
            val hasLastName = !friendDataObject.lastName.isNullOrEmpty()
            val bothNames = hasFirstName && hasLastName
            val signifyFirstName = sortOrderToSignify == ContactsSortBy.FirstName
            val signifyLastName = sortOrderToSignify == ContactsSortBy.LastName

            // A name is bolded only when both names are present, so a lone name is never
            // emphasized.
            val firstNameCS: CharSequence? = if (bothNames && signifyFirstName) { boldIfNotBlank(friendDataObject.firstName) } else { friendDataObject.firstName }
            val lastNameCS: CharSequence? = if (bothNames && signifyLastName) { boldIfNotBlank(friendDataObject.lastName) } else { friendDataObject.lastName }
            var nickNameCS: CharSequence? = friendDataObject.nickName
            if (extendedNameWithPipe) {
                if (!nickNameCS.isNullOrEmpty()) {
                    // The pipe goes in only when a first or last name comes before the nickname.
                    // For example, "Ann", "Lee" and nick "Al" give "Ann Lee | Al".
                    nickNameCS = if(hasFirstName || hasLastName){"| "}else{""} + nickNameCS
                }
            }
            // With neither name, the raw nickName is returned without a pipe, whatever
            // extendedNameWithPipe says.
            if (!hasFirstName && !hasLastName) { return friendDataObject.nickName!! }

            // Null and blank components are dropped after the list is built, so the joins below
            // never produce doubled spaces.
            val nameComponents: List<CharSequence?> = mutableListOf<CharSequence?>().apply {
                if (arrangeNames == FirstNameThenLastName) {
                    add(firstNameCS)
                    add(lastNameCS)
                } else { // LastNameThenFirstName
                    add(lastNameCS)
                    add(firstNameCS)
                }
                if (extendedNameWithPipe) {
                    add(nickNameCS)
                }
            }.filterNotNull().filterNot { it.isBlank() }

            val shouldSignifyNameSortOrder = sortOrderToSignify != null && bothNames // we want to signify just one name in the sort order when both are present

            // return appropriate type
            return if (shouldSignifyNameSortOrder) {
                // A SpannableStringBuilder keeps the bold span, which joinToString would lose.
                // trimEnd removes the space appended after the last component.
                SpannableStringBuilder().apply {
                    nameComponents.forEach { component ->
                        append(component)
                        append(" ")
                    }
                }.trimEnd()
            } else {
                nameComponents.joinToString(" ")
            }
        }
    }

}
