/*
 * Builds the Android contacts in two passes over the contacts provider. The contact-table pass
 * fills a map keyed by contact id with each contact's display name and thumbnail. The data-table
 * pass then rebuilds each entry found by the first pass from its structured name, keeping the
 * avatar. Both passes share the map handed to them and use the resolver and name formatter of the
 * parent lambda. The table pass must run first, or every data row is skipped. The section mapper
 * gives the key from which a contact's alphabet section is taken.
 */
package com.lanvino.common.androidcontacts

import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.lanvino.common.controller.contacts.local.Contact

/** Fills the map with every contact of the contact table: id, display name and photo. */
internal class UnfilteredContactTableLambda(
    private val parent: UnfilteredContactsLambda,
    private val map: HashMap<Long, AndroidContact>
) : () -> Unit {
    override fun invoke() {
        // A null cursor skips the pass and leaves the map as it was; use closes the cursor even
        // when reading throws.
        parent.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI),
            null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position in the projection order: 0 id, 1 display name, 2
                // thumbnail URI.
                val id = cursor.getLong(0)
                val contact = Contact(Contact.Type.LOCAL, id.toString()).apply { displayName = cursor.getString(1) }
                map[id] = androidContactOf(parent, contact, cursor.getString(2))
            }
        }
    }
}

/** Gives the contacts of the map their structured names (first, middle, last) from the data table. */
internal class UnfilteredContactDataLambda(
    private val parent: UnfilteredContactsLambda,
    private val map: HashMap<Long, AndroidContact>
) : () -> Unit {
    override fun invoke() {
        parent.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME
            ),
            "${ContactsContract.Data.MIMETYPE} = ?", arrayOf(StructuredName.CONTENT_ITEM_TYPE), null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // Data rows whose contact the table pass did not find are dropped, so only the
                // table pass decides which contacts exist.
                val known = map[id] ?: continue
                val contact = Contact(Contact.Type.LOCAL, id.toString()).apply {
                    displayName = cursor.getString(1)
                    firstName = cursor.getString(2)
                    middleName = cursor.getString(3)
                    lastName = cursor.getString(4)
                }
                // Each row replaces the entry, so a contact with several structured-name rows ends
                // up with the last one read; the avatar still comes from the table pass.
                map[id] = androidContactOf(parent, contact, known.avatarUri)
            }
        }
    }
}

/**
 * Both names come from the parent's formatter, so a new formatter (sort order) needs a new reading
 * to take effect.
 */
private fun androidContactOf(parent: UnfilteredContactsLambda, contact: Contact, avatarUri: String?) = AndroidContact(
    contact.id,
    parent.contactNameFormatter.formatNameForDisplayAndSignifySortOrder(contact),
    parent.contactNameFormatter.formatNameForSorting(contact),
    avatarUri
)

/** The sort key of a contact, from which its alphabet section is taken. */
internal object UnfilteredContactsSectionMapper : (AndroidContact) -> String {
    override fun invoke(contact: AndroidContact): String = contact.nameForSorting
}
