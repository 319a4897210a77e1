/*
 * Wraps `CommonNameFormatter` for LDAP entries and falls back to the nickname whenever the first
 * and last names format to an empty result.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy

/** Formats LDAP directory names; an entry without first and last name shows its nickname. */
class LdapContactNameFormatter(arrangeNamesForDisplay: ContactNamesArrangement, sortBy: ContactsSortBy) {
    /**
     * Ordering and arrangement of the first and last names come from this formatter, which is
     * built from the two settings.
     */
    private val names = CommonNameFormatter(arrangeNamesForDisplay, sortBy)

    fun formatNameForDisplay(contact: LdapContactDataObject): CharSequence =
        names.formatNameForDisplay(contact.firstName, contact.lastName).ifEmpty { contact.nickName }

    fun formatNameForDisplayAndSignifySortOrder(contact: LdapContactDataObject): CharSequence =
        names.formatNameForDisplayAndSignifySortOrder(contact.firstName, contact.lastName).ifEmpty { contact.nickName }

    /**
     * Only the sort key trims the nickname, so leading or trailing blanks do not affect ordering.
     * The display versions keep the nickname as it is.
     */
    fun formatNameForSorting(contact: LdapContactDataObject): String =
        names.formatNameForSorting(contact.firstName, contact.lastName).ifEmpty { contact.nickName.trim() }
}
