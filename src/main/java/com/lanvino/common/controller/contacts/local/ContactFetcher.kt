/*
 * Looks up a person for a contact id or a phone number / SIP address and returns it as a Contact,
 * reading the Android contacts provider and the app's own stores. Id lookups read the contact's
 * Data rows and then enrich them with extension, SIP buddy and softphone details from ContactsDB
 * and SipBuddies. Number lookups first strip a leading scheme such as "sip:". They then try the
 * primary account's voicemail number, local contacts, XMPP buddies, LDAP and Genband friends in
 * that order, stopping at the first hit. Every local query shares PROJECTION, whose column order
 * is what the *_IDX constants index into, and getLocalContactFromCursor turns the rows of one
 * contact into a single Contact.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest.permission.READ_CONTACTS
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.StructuredName as Name
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.genband.FriendUtils

private const val TAG = "ContactFetcher"

/**
 * Returns null for a null or empty id or when READ_CONTACTS is not granted; otherwise loads the
 * contact's Data rows and fills in external data before returning it.
 */
fun getContactById(
    context: Context,
    permissionChecker: PermissionChecker,
    contactsDB: ContactsDB,
    sipBuddies: SipBuddies,
    contactId: String?,
): Contact? {
    if (contactId.isNullOrEmpty()) {
        Log.e(TAG, "ContactId is empty.")
        return null
    }
    if (!permissionChecker.isPermissionGranted(READ_CONTACTS)) {
        Log.w(TAG, "READ_CONTACTS permission not granted.")
        return null
    }

    val contact = getContactById(context, contactId)
    // addExternalData returns Unit, so the elvis branch is taken only when no Data row exists for
    // the id.
    contact?.let { addExternalData(contactsDB, sipBuddies, it) } ?: return null

    return contact
}

/**
 * Performs no permission check and adds no external data; callers do both. No mimetype filter is
 * applied, so rows of kinds not handled in getLocalContactFromCursor come back too and are skipped
 * there.
 */
private fun getContactById(context: Context, contactId: String): Contact? {
    val selectionArgs = arrayListOf(contactId)
    context.contentResolver.query(
        Data.CONTENT_URI,
        PROJECTION,
        Data.CONTACT_ID + " = ?",
        selectionArgs.toTypedArray(),
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            return getLocalContactFromCursor(cursor)
        }
    }
    return null
}

/**
 * The cursor must already be on a row. Id, raw id, display name, photo and ringtone come from that
 * first row only; later rows add names, addresses, emails and phones until a row with a different
 * CONTACT_ID appears. Only rows adjacent to the first one are merged, and the cursor is left past
 * the last consumed row.
 */
private fun getLocalContactFromCursor(cursor: Cursor): Contact {
    val contact = Contact(Contact.Type.LOCAL, cursor.getString(CONTACT_ID_IDX))
    contact.rawId = cursor.getInt(RAW_CONTACT_ID_IDX)
    contact.displayName = cursor.getString(DISPLAY_NAME_IDX)
    contact.photoUri = cursor.getString(PHOTO_URI_IDX)
    contact.ringToneUri = cursor.getString(CUSTOM_RINGTONE_IDX).orEmpty()

    // do-while so the row the caller positioned on is handled before the first moveToNext.
    do {
        when (cursor.getString(MIMETYPE_IDX)) {
            // StructuredName columns: DATA2 given, DATA3 family, DATA4 prefix, DATA5 middle, DATA6
            // suffix; a later name row overwrites an earlier one.
            Name.CONTENT_ITEM_TYPE -> {
                val firstName = cursor.getString(DATA2_IDX).orEmpty()
                val lastName = cursor.getString(DATA3_IDX).orEmpty()
                val middleName = cursor.getString(DATA5_IDX).orEmpty()
                val prefixName = cursor.getString(DATA4_IDX).orEmpty()
                val suffixName = cursor.getString(DATA6_IDX).orEmpty()
                contact.firstName = firstName
                contact.lastName = lastName
                contact.middleName = middleName
                contact.prefixName = prefixName
                contact.suffixName = suffixName
            }
            // An empty SIP address is stored as null rather than "", and a later SIP row replaces
            // an earlier one.
            SipAddress.CONTENT_ITEM_TYPE -> {
                val sipAddress = cursor.getString(DATA1_IDX)?.takeIf { it.isNotEmpty() }
                contact.sipAddress = sipAddress
            }
            Organization.CONTENT_ITEM_TYPE -> {
                val company = cursor.getString(DATA1_IDX).orEmpty()
                contact.company = company
            }
            // Email rows use DATA1 for the address, DATA2 for the raw type and DATA3 for the
            // custom label; every email row is appended, including repeats.
            Email.CONTENT_ITEM_TYPE -> {
                val address = cursor.getString(DATA1_IDX)
                val type = cursor.getInt(DATA2_IDX)
                val label = cursor.getString(DATA3_IDX)
                contact.emails.add(
                    ContactEmailAddressData(address.orEmpty(), ContactEmailAddressData.Type.fromRawType(type), label)
                )
            }
            // Phone rows with an empty number are dropped. The label is read only for type 0, the
            // custom type. A number that PhoneNumberUtils.compare treats as equal to one already
            // kept is skipped, so "555-0100" after "5550100" is not added twice.
            Phone.CONTENT_ITEM_TYPE -> {
                val number = cursor.getString(DATA1_IDX)
                if (!TextUtils.isEmpty(number)) {
                    val type = cursor.getInt(DATA2_IDX)
                    val label = if (type == 0) cursor.getString(DATA3_IDX) else null
                    if (contact.phones.none { PhoneNumberUtils.compare(it.number, number) }) {
                        contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, number, label))
                    }
                }
            }
        }
    } while (cursor.moveToNext() && contact.id == cursor.getString(CONTACT_ID_IDX))

    return contact
}

/**
 * Extension, domain and the SIP buddy check depend on ContactsDB holding extension data for the
 * id, while softphones are always appended.
 */
private fun addExternalData(contactsDB: ContactsDB, sipBuddies: SipBuddies, contact: Contact) {
    val extensionData = contactsDB.getExtensionData(contact.id)
    if (extensionData != null) {
        contact.extension = extensionData.number
        contact.domain = extensionData.domain
        addSipBuddyInfoIfSipBuddy(contact, sipBuddies)
    }

    contact.softphones.addAll(contactsDB.getAllSoftphones(contact.id))
}

/**
 * Same search as findContactByNumberAndName with no display name filter.
 */
fun findContactByNumber(
    context: Context,
    permissionChecker: PermissionChecker,
    contactsDB: ContactsDB,
    sipBuddies: SipBuddies,
    xmppBudies: Collection<XmppBuddy>,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    settings: ISettingsReader<ESetting>,
    ldapModule: LdapModule?,
    accounts: IAccounts,
    genbandContactModule: GenbandContactModule?,
    number: String?,
): FindContactResult? =
    findContactByNumberAndName(
        context,
        permissionChecker,
        contactsDB,
        sipBuddies,
        xmppBudies,
        xmppBuddyNameFormatter,
        settings,
        ldapModule,
        accounts,
        genbandContactModule,
        number,
        null
    )

/**
 * A number that is null, empty or empty after cleanupNumber returns null without touching any
 * source; otherwise the cleaned value, e.g. "1001@pbx" from "sip:1001@pbx", drives the whole
 * search.
 */
fun findContactByNumberAndName(
    context: Context,
    permissionChecker: PermissionChecker,
    contactsDB: ContactsDB,
    sipBuddies: SipBuddies,
    xmppBudies: Collection<XmppBuddy>,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    settings: ISettingsReader<ESetting>,
    ldapModule: LdapModule?,
    accounts: IAccounts,
    genbandContactModule: GenbandContactModule?,
    number: String?,
    displayName: String?,
): FindContactResult? {
    val cleanNumber = cleanupNumber(number)
    if (!TextUtils.isEmpty(cleanNumber)) {
        return findContactEverywhere(
            context, permissionChecker, contactsDB, sipBuddies, xmppBudies,
            xmppBuddyNameFormatter, settings, ldapModule, accounts,
            genbandContactModule, cleanNumber, displayName
        )
    } else {
        return null
    }
}

/**
 * Sources are tried in a fixed order and the first non-null result wins. Between steps
 * Thread.interrupted() is polled; it also clears the interrupt flag, so a caller that gets null
 * here no longer sees the thread as interrupted.
 */
private fun findContactEverywhere(
    context: Context,
    permissionChecker: PermissionChecker,
    contactsDB: ContactsDB,
    sipBuddies: SipBuddies,
    xmppBudies: Collection<XmppBuddy>,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    settings: ISettingsReader<ESetting>,
    ldapModule: LdapModule?,
    accounts: IAccounts,
    genbandContactModule: GenbandContactModule?,
    searchNumber: String,
    searchDisplayName: String?,
): FindContactResult? {
    // Voicemail is checked before the address book, so the voicemail number resolves to the
    // voicemail entry even if a local contact stores the same number.
    checkIfVoiceMailNumber(context, accounts, searchNumber)?.let {
        return it
    } ?: run {
        if (Thread.interrupted()) {
            return null
        }
    }

    // Without READ_CONTACTS the local step is skipped and the search goes straight on to buddies,
    // LDAP and Genband.
    if (permissionChecker.isPermissionGranted(READ_CONTACTS)) {
        findLocalContact(context, settings, contactsDB, sipBuddies, searchNumber, searchDisplayName)?.let {
            return it
        }
    }
    if (Thread.interrupted()) {
        return null
    }

    findBuddy(xmppBudies, xmppBuddyNameFormatter, searchNumber, searchDisplayName)?.let {
        return it
    } ?: run {
        if (Thread.interrupted()) {
            return null
        }
    }

    findLdapContact(ldapModule, searchNumber, searchDisplayName)?.let {
        return it
    } ?: run {
        if (Thread.interrupted()) {
            return null
        }
    }

    // Genband is the last source, so its result, or null, is returned as is with no further
    // interrupt check.
    findGenbandFriendContact(accounts, genbandContactModule, searchNumber, searchDisplayName)?.let {
        return it
    } ?: run {
        return null
    }
}

/**
 * Tries the softphone database, then a phone-number lookup, then an exact DATA1 match; only the
 * contact that is found gets external data attached.
 */
private fun findLocalContact(
    context: Context,
    settings: ISettingsReader<ESetting>,
    contactsDB: ContactsDB,
    sipBuddies: SipBuddies,
    searchNumber: String,
    searchDisplayName: String?,
): FindContactResult.LocalContact? {
    var contact = searchSoftphoneDatabase(context, settings, contactsDB, searchNumber, searchDisplayName)
    if (contact == null) {
        contact = searchAndroidDatabaseByNumber(context, searchNumber, searchDisplayName)
    }
    if (contact == null) {
        contact = searchAndroidDatabaseBySipAddress(context, searchNumber, searchDisplayName)
    }
    contact?.let {
        addExternalData(contactsDB, sipBuddies, it)
        return FindContactResult.LocalContact(it)
    }

    return null
}

/**
 * Contact ids come either from ContactsDB.getContactIds or from the keys of
 * getIdSoftphonePairForQuery on the number with its domain removed, chosen by the
 * HaveSoftphoneType setting. No ids means null without querying Android.
 */
private fun searchSoftphoneDatabase(
    context: Context,
    settings: ISettingsReader<ESetting>,
    contactsDB: ContactsDB,
    number: String?,
    displayName: String?,
): Contact? {
    val contactIds: List<String> = if (settings.getBool(ESetting.HaveSoftphoneType)) {
        contactsDB.getContactIds(number) // query api
    } else {
        val sipUri = SipAddressUtils.removeDomain(number)
        ArrayList(contactsDB.getIdSoftphonePairForQuery(sipUri).keys)
    }

    if (contactIds.isEmpty()) {
        return null
    }

    // One "contact_id = ?" per id, OR-ed together. For ids ["12","40"] and name "Ann" the final
    // clause is "(((contact_id = ? OR contact_id = ?) AND (display_name LIKE ?)) AND (mimetypes))"
    // with args ["12","40","Ann"].
    val whereClause = ArrayList<String>()
    val whereArgs = ArrayList<String>()
    for (contactId in contactIds) {
        whereClause.add(Data.CONTACT_ID + " = ?")
        whereArgs.add(contactId)
    }

    var whereClauseJoined = TextUtils.join(" OR ", whereClause)
    if (!TextUtils.isEmpty(displayName)) {
        // LIKE without wildcards matches the whole name, ignoring case for ASCII in SQLite; any %
        // or _ in the name act as wildcards.
        whereClauseJoined = "($whereClauseJoined) AND (${Data.DISPLAY_NAME} LIKE ?)"
        whereArgs.add(displayName!!)
    }
    var contact: Contact? = null

    // Restricts rows to the five kinds that getLocalContactFromCursor parses.
    whereClauseJoined = "($whereClauseJoined) AND ($MIMETYPES_CLAUSE)"

    try {
        context.contentResolver.query(
            Data.CONTENT_URI,
            PROJECTION,
            whereClauseJoined,
            whereArgs.toTypedArray(),
            null
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                // Only the contact on the first row is built, even when several ids matched.
                contact = getLocalContactFromCursor(cursor)
            } else {
                Log.inDebug(TAG, "No softphone data found for $number")
            }
        }
    } catch (e: Exception) {
        // Query failures are reported through CrashInDebug, and the method returns null instead of
        // throwing.
        CrashInDebug.with(TAG, e)
    }
    return contact
}

/**
 * Matches the number without its domain through PhoneLookup, which applies the provider's
 * phone-number matching. Without a name the first match is loaded; with a name, the first row
 * whose display name equals it, ignoring case, is loaded. The contact is reloaded by id, so all of
 * its Data rows are read.
 */
private fun searchAndroidDatabaseByNumber(
    context: Context,
    number: String?,
    displayName: String?,
): Contact? {
    val numberWithoutDomain = SipAddressUtils.removeDomain(number)
    if (TextUtils.isEmpty(numberWithoutDomain)) {
        Log.e(TAG, "numberWithoutDomain is empty, so not starting contact search query")
        return null
    }

    // Uri.encode keeps characters such as '#' or '+' inside the single appended path segment.
    val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numberWithoutDomain))
    context.contentResolver.query(
        uri,
        arrayOf(PhoneLookup.DISPLAY_NAME, PhoneLookup._ID),
        null,
        null,
        null
    )?.use { cursor ->
        try {
            // On a fresh cursor at position -1, moveToNext lands on the first row, the same as
            // moveToFirst.
            if (cursor.moveToNext()) {
                if (TextUtils.isEmpty(displayName)) {
                    val id = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID))
                    return getContactById(context, id)
                } else {
                    try {
                        do {
                            if (cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME))
                                    .equals(displayName, ignoreCase = true)
                            ) {
                                val id = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID))
                                return getContactById(context, id)
                            }
                        } while (cursor.moveToNext())
                    } catch (exception: IllegalArgumentException) {
                        cursor.close()
                        Log.i(TAG, "index with column ContactsContract.PhoneLookup.DISPLAY_NAME does not exist")
                        return null
                    }
                }
            }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
        }
    }
    return null
}

/**
 * Compares DATA1 exactly with the whole search string across all five mimetypes, so a phone, email
 * or company value equal to it matches as well. The cursor holds only matching rows, so the result
 * carries the header fields plus just those rows' data.
 */
private fun searchAndroidDatabaseBySipAddress(
    context: Context,
    searchNumber: String?,
    displayName: String?,
): Contact? {
    var where = ContactsContract.Data.DATA1 + " = ?"
    val whereParams = ArrayList<String?>()
    whereParams.add(searchNumber)
    if (!TextUtils.isEmpty(displayName)) {
        where = "($where) AND (${ContactsContract.Data.DISPLAY_NAME} LIKE ?)"
        whereParams.add(displayName)
    }

    where = "($where) AND ($MIMETYPES_CLAUSE)"
    var contact: Contact? = null
    try {
        context.contentResolver.query(
            Data.CONTENT_URI,
            PROJECTION,
            where,
            whereParams.toTypedArray(),
            null
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                contact = getLocalContactFromCursor(cursor)
            } else {
                Log.inDebug(TAG, "No data found for $searchNumber in the Android database by sip address.")
            }
        }
    } catch (e: Exception) {
        CrashInDebug.with(TAG, e)
    }
    return contact
}

/**
 * Buddy results get an empty id and type BUDDY, and their display name comes from the formatter,
 * not from the raw buddy name.
 */
private fun findBuddy(
    xmppBuddies: Collection<XmppBuddy>,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    searchNumber: String?,
    searchDisplayName: String?,
): FindContactResult.Xmpp? {
    val xmppBuddy = getXmppBuddyByNumberAndDisplayName(xmppBuddies, searchNumber, searchDisplayName)
    xmppBuddy?.let { buddy ->
        val contact = Contact(Contact.Type.BUDDY, "")
        contact.buddyKey = buddy.buddyKey
        contact.displayName = xmppBuddyNameFormatter.formatNameForDisplay(buddy).toString()
        contact.firstName = buddy.vCard.givenName
        contact.lastName = buddy.vCard.familyName
        contact.bitmapPhoto = buddy.avatarIcon
        contact.presence = buddy.presence
        return FindContactResult.Xmpp(buddy, contact)
    }

    return null
}

/**
 * A null module or no LDAP match gives null; otherwise the LDAP record and its converted Contact
 * are returned together.
 */
private fun findLdapContact(
    ldapModule: LdapModule?,
    searchNumber: String?,
    searchDisplayName: String?,
): FindContactResult.Ldap? {
    val ldapContact = ldapModule?.getContact(searchNumber, searchDisplayName) ?: return null
    val contact = LdapContactDataConversion.getDirectoryContact(ldapContact)
    return FindContactResult.Ldap(ldapContact, contact)
}

/**
 * Needs both a primary account and a Genband module. A search without "@" goes through
 * FriendUtils.makeFullUserNameAndDomain; one with "@" goes through replaceIpWithDomain with the
 * primary account. A name filter, if given, must equal the friend's display name exactly, case
 * included.
 */
private fun findGenbandFriendContact(
    accounts: IAccounts,
    genbandContactModule: GenbandContactModule?,
    searchNumber: String,
    searchDisplayName: String?,
): FindContactResult.Genband? {
    val primary = accounts.primaryAccount
    if (primary != null && genbandContactModule != null) {
        val friendContact = genbandContactModule.getFriendContactByPrimaryAddress(
            if (!searchNumber.contains("@")) FriendUtils.makeFullUserNameAndDomain(searchNumber)
            else FriendUtils.replaceIpWithDomain(searchNumber, primary)
        ) ?: return null
        val needToAdd = if (TextUtils.isEmpty(searchDisplayName)) true else TextUtils.equals(
            friendContact.displayName,
            searchDisplayName
        )
        if (needToAdd) {
            val contact = GenbandContactDataConversion.getFriendsContact(friendContact)
            return FindContactResult.Genband(friendContact, contact)
        }
    }

    return null
}

/**
 * A local contact that also has a SIP buddy becomes LOCAL_AND_BUDDY and takes the buddy's key and
 * presence.
 */
private fun addSipBuddyInfoIfSipBuddy(contact: Contact, sipBuddies: SipBuddies) {
    sipBuddies.getSipBuddyByContactId(contact.id)?.let { sipBuddy ->
        contact.type = Contact.Type.LOCAL_AND_BUDDY
        contact.buddyKey = sipBuddy.buddyKey
        contact.presence = sipBuddy.presence
    }
}

/**
 * Plain string equality with the primary account's VMNumber, so any difference in formatting or
 * domain means no match; an empty VMNumber never matches.
 */
private fun checkIfVoiceMailNumber(
    context: Context,
    accounts: IAccounts,
    searchNumber: String?,
): FindContactResult.VoiceMail? {
    accounts.primaryAccount?.let { account ->
        val vmNumber = account.getStr(EAccountSetting.VMNumber)
        if (!TextUtils.isEmpty(vmNumber) && vmNumber == searchNumber) {
            val contact = Contact(Contact.Type.VOICE_MAIL, "")
            contact.displayName = context.getString(R.string.tVoiceMail)
            return FindContactResult.VoiceMail(contact)
        }
    }

    return null
}

private fun cleanupNumber(number: String?): String {
    if (TextUtils.isEmpty(number)) {
        return ""
    }

    var result = number!!
    var index = number.indexOf(":")
    // contains "sip:" prefix?
    if (index > 0) {
        val domainIndex = number.indexOf("@")
        if (index < domainIndex || domainIndex == -1) {
            result = number.substring(index + 1)
        }
    }

    return result
}

/**
 * Exact IM address matches are collected apart from vCard number matches and are always checked
 * first, so they take priority. IM matches compare the name with displayName, while vCard matches
 * use the vCard formattedName when it is set. Within each list, iteration order decides.
 */
private fun getXmppBuddyByNumberAndDisplayName(
    xmppBuddies: Collection<XmppBuddy>,
    number: String?,
    displayName: String?,
): XmppBuddy? {
    val numbers = mutableListOf<XmppBuddy>()
    val vcardNumbers = mutableListOf<XmppBuddy>()

    for (buddy in xmppBuddies) {
        if (TextUtils.equals(buddy.imAddress, number)) {
            numbers.add(buddy)
        } else if (matchVCardNumber(number, buddy)) {
            vcardNumbers.add(buddy)
        }
    }

    for (buddy in numbers) {
        if (TextUtils.isEmpty(displayName) || TextUtils.equals(buddy.displayName, displayName)) {
            return buddy
        }
    }

    for (buddy in vcardNumbers) {
        var name = buddy.displayName
        if (!TextUtils.isEmpty(buddy.vCard.formattedName)) {
            name = buddy.vCard.formattedName
        }
        if (TextUtils.isEmpty(displayName) || TextUtils.equals(name, displayName)) {
            return buddy
        }
    }

    return null
}

/**
 * A null vCard means no match; otherwise the search must equal the vCard softphone exactly or
 * match one of its sanitised phone numbers.
 */
private fun matchVCardNumber(number: String?, buddy: Buddy): Boolean {
    if (buddy is XmppBuddy) {
        buddy.vCard?.let { vcard ->
            if (TextUtils.equals(vcard.softphone, number)) {
                return true
            }
            // Destructuring takes only the first component of each phone entry, the number.
            for ((phoneNumber) in vcard.phoneList) {
                val phoneNumberSanitised = Validator.getSanitizedPhoneNumber(phoneNumber)
                if (matchNumbers(number, phoneNumberSanitised)) {
                    return true
                }
            }
        }
    }
    return false
}

/**
 * Either the raw search equals the buddy number, or the search with its domain removed and then
 * sanitised does.
 */
private fun matchNumbers(number: String?, buddyNumber: String?): Boolean {
    return number == buddyNumber ||
        Validator.getSanitizedPhoneNumber(ImpsUtils.removeDomainFromAddress(number)) == buddyNumber
}

/**
 * These indexes are positions in PROJECTION; adding, removing or reordering a column there
 * requires changing them too.
 */
private const val CONTACT_ID_IDX = 0
private const val RAW_CONTACT_ID_IDX = 1
private const val MIMETYPE_IDX = 2
private const val DISPLAY_NAME_IDX = 3
private const val PHOTO_URI_IDX = 4
private const val DATA1_IDX = 5
private const val DATA2_IDX = 6
private const val DATA3_IDX = 7
private const val DATA4_IDX = 8
private const val DATA5_IDX = 9
private const val DATA6_IDX = 10
private const val CUSTOM_RINGTONE_IDX = 11
/**
 * PHOTO_URI and CUSTOM_RINGTONE are contact-level columns that the Data table exposes through its
 * join with contacts, so every row repeats them.
 */
private val PROJECTION = arrayOf(
    Data.CONTACT_ID,
    Data.RAW_CONTACT_ID,
    Data.MIMETYPE,
    Data.DISPLAY_NAME,
    Contacts.PHOTO_URI,
    Data.DATA1,
    Data.DATA2,
    Data.DATA3,
    Data.DATA4,
    Data.DATA5,
    Data.DATA6,
    Contacts.CUSTOM_RINGTONE
)

/**
 * Built only from platform mimetype constants, with no caller input, and limited to the five kinds
 * that getLocalContactFromCursor handles.
 */
private val MIMETYPES_CLAUSE = """
 ${Data.MIMETYPE} = '${Name.CONTENT_ITEM_TYPE}'
OR ${Data.MIMETYPE} = '${Organization.CONTENT_ITEM_TYPE}'
OR ${Data.MIMETYPE} = '${SipAddress.CONTENT_ITEM_TYPE}'
OR ${Data.MIMETYPE} = '${Phone.CONTENT_ITEM_TYPE}'
OR ${Data.MIMETYPE} = '${Email.CONTENT_ITEM_TYPE}' 
""".trimIndent()
