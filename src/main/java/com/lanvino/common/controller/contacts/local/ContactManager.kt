/*
 * Saves a contact in two places: its name, company, nickname, SIP address, phones, emails and
 * photo as Android contacts provider data rows, and its extension and softphones in `ContactsDB`
 * under the contact id. Create and update each build one batch of provider operations, apply it,
 * and only then write the app database. A failed batch therefore leaves `ContactsDB` unchanged.
 * Every public method catches any exception, reports it through `CrashInDebug`, and returns "" or
 * false instead of throwing.
 */
package com.lanvino.common.controller.contacts.local

import android.content.ContentProviderOperation
import android.content.Context
import android.graphics.Bitmap
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import java.io.ByteArrayOutputStream

/**
 * Writes contacts to the Android contacts provider, and their extension and softphones to the
 * app's [ContactsDB].
 */
class ContactManager(private val context: Context, private val contactsDB: ContactsDB) {

    /** A new picture for the contact, stored with it on the next create or update. */
    class ContactPhotoToSave(val photo: Bitmap)

    /** Returns the id of the new contact; empty on failure. */
    fun createContact(contact: Contact): String {
        /**
         * Any exception during the batch or the lookups yields "".
         */
        return try {
            val ops = ArrayList<ContentProviderOperation>()
            // This insert must stay at index 0, because for a new contact `addDataRows`
            // back-references result 0 for the raw contact id. It sets no account type or name.
            ops.add(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            addDataRows(ops, contact, null)
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // The first result's URI ends in the new raw contact id; for example,
            // ".../raw_contacts/42" gives 42. Without a parseable id the method returns "".
            val rawId = results[0].uri?.lastPathSegment?.toLongOrNull() ?: return ""
            // The provider aggregates the raw contact into a contact with its own id. That contact
            // id is what the method returns and what keys `ContactsDB`.
            val contactId = getContactIdOfRawContact(rawId) ?: return ""
            // Runs only after the provider batch has succeeded.
            saveExternalData(contactId, contact)
            contactId
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            ""
        }
    }

    /** Replaces the contact's data rows with its current fields. */
    fun updateContact(contact: Contact): Boolean {
        return try {
            // A positive `rawId` on the contact is used as is. Otherwise the first raw contact of
            // the contact id is used, and false is returned if there is none.
            val rawId = if (contact.rawId > 0) contact.rawId.toLong() else getRawContactId(contact.id) ?: return false
            val ops = ArrayList<ContentProviderOperation>()
            // Photo rows are deleted only when a new photo is supplied, so updating without one
            // keeps the existing picture. Without a photo there are six delete operations.
            val mimeTypes = listOf(
                StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE
            ) + (if (contact.contactPhotoToSave != null) listOf(Photo.CONTENT_ITEM_TYPE) else emptyList())
            // The deletes come before the inserts in the same ordered batch, so each managed kind
            // ends up with exactly the rows built from the current fields.
            mimeTypes.forEach { mimeType ->
                ops.add(
                    ContentProviderOperation.newDelete(Data.CONTENT_URI)
                        .withSelection("${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(rawId.toString(), mimeType))
                        .build()
                )
            }
            // The current fields are inserted against the known raw id.
            addDataRows(ops, contact, rawId)
            // An empty ringtone leaves the existing custom ringtone as it is rather than clearing
            // it.
            if (!TextUtils.isEmpty(contact.ringToneUri)) {
                ops.add(
                    ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                        .withSelection("${ContactsContract.Contacts._ID} = ?", arrayOf(contact.id))
                        .withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, contact.ringToneUri)
                        .build()
                )
            }
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            saveExternalData(contact.id, contact)
            true
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            false
        }
    }

    fun removeContact(contactId: String): Boolean {
        return try {
            // Deletes the aggregate contact by id. The `ContactsDB` data is removed afterwards
            // even when no provider row matched.
            val deleted = context.contentResolver.delete(
                ContactsContract.Contacts.CONTENT_URI, "${ContactsContract.Contacts._ID} = ?", arrayOf(contactId)
            )
            contactsDB.deleteContactData(contactId)
            Log.d(TAG, "removeContact $contactId: $deleted")
            // Returns true only if the provider reported at least one deleted row.
            deleted > 0
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            false
        }
    }

    private fun addDataRows(ops: ArrayList<ContentProviderOperation>, contact: Contact, rawId: Long?) {
        // For a create (`rawId` null) the row references the raw contact inserted at index 0 of
        // the batch. For an update it uses the given raw id.
        fun row(mimeType: String): ContentProviderOperation.Builder =
            ContentProviderOperation.newInsert(Data.CONTENT_URI).let {
                if (rawId == null) it.withValueBackReference(Data.RAW_CONTACT_ID, 0) else it.withValue(Data.RAW_CONTACT_ID, rawId)
            }.withValue(Data.MIMETYPE, mimeType)

        // A name row is always added, even when every name part is null. An update therefore
        // always ends with one name row.
        ops.add(
            row(StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, contact.firstName)
                .withValue(StructuredName.MIDDLE_NAME, contact.middleName)
                .withValue(StructuredName.FAMILY_NAME, contact.lastName)
                .withValue(StructuredName.PREFIX, contact.prefixName)
                .withValue(StructuredName.SUFFIX, contact.suffixName)
                .build()
        )
        // Company, nickname and SIP rows are added only when non-empty. Because update deleted
        // these kinds first, clearing a field removes it from the contact.
        if (!TextUtils.isEmpty(contact.company)) {
            ops.add(row(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, contact.company).build())
        }
        if (!TextUtils.isEmpty(contact.nickname)) {
            ops.add(row(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, contact.nickname).build())
        }
        if (!TextUtils.isEmpty(contact.sipAddress)) {
            ops.add(row(SipAddress.CONTENT_ITEM_TYPE).withValue(SipAddress.SIP_ADDRESS, contact.sipAddress).build())
        }
        // Numbers that are empty are skipped. A negative sub type is stored as `TYPE_OTHER`, for
        // example -5 becomes `TYPE_OTHER` while 2 stays 2.
        contact.phones.filter { it.number.isNotEmpty() }.forEach { phone ->
            ops.add(
                row(Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.number)
                    .withValue(Phone.TYPE, if (phone.subType < 0) Phone.TYPE_OTHER else phone.subType)
                    .withValue(Phone.LABEL, phone.subtypeLabel)
                    .build()
            )
        }
        // Email rows with an empty address are skipped. The type comes from the email type's raw
        // value.
        contact.emails.filter { it.email.isNotEmpty() }.forEach { email ->
            ops.add(
                row(Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email.email)
                    .withValue(Email.TYPE, email.type.rawType)
                    .withValue(Email.LABEL, email.label)
                    .build()
            )
        }
        contact.contactPhotoToSave?.let { toSave ->
            val bytes = ByteArrayOutputStream().also { toSave.photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            ops.add(row(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, bytes).build())
        }
    }

    /** The extension (with its domain) and the softphones go to the app's own database. */
    private fun saveExternalData(contactId: String, contact: Contact) {
        // The extension is stored only when both the extension and its domain are non-empty. For
        // example, extension "100" with an empty domain deletes any stored extension instead.
        if (!TextUtils.isEmpty(contact.extension) && !TextUtils.isEmpty(contact.domain)) {
            contactsDB.putExtension(contactId, contact.extension!!, contact.domain!!)
        } else {
            contactsDB.deleteExtension(contactId)
        }
        // Empty softphone numbers are dropped before the list is handed to `ContactsDB`, so the
        // list passed may be empty.
        contactsDB.setSoftphones(contactId, contact.softphones.map { it.number }.filter { it.isNotEmpty() })
    }

    /**
     * Returns null when the query yields no cursor or no row. `use` closes the cursor in every
     * case.
     */
    private fun getContactIdOfRawContact(rawId: Long): String? =
        context.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), "${RawContacts._ID} = ?", arrayOf(rawId.toString()), null)
            ?.use { if (it.moveToFirst()) it.getLong(0).toString() else null }

    /**
     * Only the first raw contact returned is used when the contact has several.
     */
    private fun getRawContactId(contactId: String): Long? =
        context.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.CONTACT_ID} = ?", arrayOf(contactId), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }

    companion object {
        private const val TAG = "ContactManager"
    }
}
