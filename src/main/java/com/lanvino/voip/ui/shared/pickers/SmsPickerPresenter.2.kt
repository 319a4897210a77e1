package com.lanvino.voip.ui.shared.pickers

import android.content.ContentResolver
import android.provider.ContactsContract
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.contacts.compareNames
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log
import com.lanvino.common.util.forEach

private const val TAG = "SmsPickerPresenter"

/**
 * Groups every phone and SIP row of the device phone book by contact id; returns an empty map when
 * the query yields no cursor.
 */
fun queryAndroidPhoneBook(contentResolver: ContentResolver): Map<String, List<AndroidPhoneBookItem>> {

    val phoneBookCursor = contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER, // TODO, check how it works with SIP addresses?
            ContactsContract.CommonDataKinds.Phone.TYPE,
        ),
        """
   ${ContactsContract.Data.MIMETYPE} = '${ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}'
OR ${ContactsContract.Data.MIMETYPE} = '${ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE}'""",
        null,
        null,
    )

    // ContentResolver.query can return null, so a null cursor is treated as an empty phone book.
    return if (phoneBookCursor != null) {
        phoneBookCursor.use { cursor ->
            Log.d(TAG, "Found ${cursor.count} rows.")
            // Sized by row count, which is an upper bound on the number of distinct contact ids.
            HashMap<String, MutableList<AndroidPhoneBookItem>>(cursor.count).apply {
                cursor.forEach {
                    val contactId = cursor.getString(0)
                    // The first row seen for a contact id creates its list; later rows for that id
                    // append to it, so duplicates are kept.
                    val phoneBookItems = if (containsKey(contactId)) {
                        get(contactId)
                    } else {
                        val l = ArrayList<AndroidPhoneBookItem>()
                        put(contactId, l)
                        l
                    }!!
                    phoneBookItems.add(
                        AndroidPhoneBookItem(
                            contactId = contactId,
                            mimeType = cursor.getString(1),
                            number = cursor.getString(2),
                            numberType = cursor.getInt(3),
                        )
                    )
                }
            }
        }
    } else {
        mapOf()
    }
}

/**
 * Builds the picker list from phone book rows plus softphone entries; any entry whose contact id
 * is not in contactsMap is dropped.
 */
fun search(
    sortedAndroidContacts: SortedAndroidContacts,
    phonesAndSipAddresses: Map<String, List<AndroidPhoneBookItem>>,
    briaSoftphones: List<ContactsDB.Softphone>,
    queryFilter: QueryFilter,
    queryTokens: QueryFilter.QueryTokens,
): List<SmsPickerPresenter.Item> {

    return (
            phonesAndSipAddresses
                .values.asSequence()
                .flatten()
                .mapNotNull {
                    val androidContact = sortedAndroidContacts.contactsMap[it.contactId] ?: return@mapNotNull null
                    // Rows that are not SIP addresses can only be phone rows, given the query's
                    // MIME type filter.
                    if (it.mimeType == ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE) {
                        SmsPickerPresenter.Item.PhoneBook.Sip(androidContact, it.number)
                    } else {
                        SmsPickerPresenter.Item.PhoneBook.Phone(androidContact, it.number, it.numberType)
                    }
                }
                    +
                    briaSoftphones
                        .asSequence()
                        .mapNotNull {
                            val androidContact = sortedAndroidContacts.contactsMap[it.contactId] ?: return@mapNotNull null

                            SmsPickerPresenter.Item.PhoneBook.Sip(androidContact, it.softphone)
                        }
            )
        .filter {
            // An item is kept when either the display name or the number matches the query tokens.
            queryFilter.isMatch(it.contact.nameForDisplay, queryTokens) ||
                    queryFilter.isMatch(it.number, queryTokens)
        }
        .sortedWith { i1, i2 ->
            val name1 = i1.contact.nameForSorting
            val name2 = i2.contact.nameForSorting
            // Sorts by sorting name first; equal names fall back to the number so one contact's
            // entries stay in a stable order.
            val c = compareNames(name1, name2)
            if (c != 0) {
                return@sortedWith c
            }
            i1.number.compareTo(i2.number)
        }
        .toMutableList()
}
