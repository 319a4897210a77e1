package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy

/**
 * Formats the names of local (Android) contacts from their first and last name; a contact without
 * them shows its display name, then its company.
 */
class ContactNameFormatter(arrangeNamesForDisplay: ContactNamesArrangement, sortBy: ContactsSortBy) {
    private val names = CommonNameFormatter(arrangeNamesForDisplay, sortBy)

    fun formatNameForDisplay(contact: Contact): CharSequence =
        names.formatNameForDisplay(contact.firstName, contact.lastName).ifEmpty { fallback(contact) }

    fun formatNameForDisplayAndSignifySortOrder(contact: Contact): CharSequence =
        names.formatNameForDisplayAndSignifySortOrder(contact.firstName, contact.lastName).ifEmpty { fallback(contact) }

    fun formatNameForSorting(contact: Contact): String =
        names.formatNameForSorting(contact.firstName, contact.lastName).ifEmpty { fallback(contact).trim() }

    private fun fallback(contact: Contact): String =
        contact.displayName?.takeIf { it.isNotBlank() } ?: contact.company.orEmpty()
}
