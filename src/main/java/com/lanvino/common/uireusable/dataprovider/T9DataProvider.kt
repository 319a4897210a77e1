/*
 * Builds the result list for a smart-dial search by matching one query against three sources:
 * phone numbers and SIP addresses from the Android contacts provider, softphone entries from the
 * local contacts database linked to Android contacts, and numbers and softphones from XMPP buddy
 * vCards. T9DataProvider gathers current snapshots of these sources and passes them to the
 * top-level filter function. filter builds one SmartDialNameMatcher shared by every helper,
 * collects candidates source by source under a fixed cap, then sorts them.
 * matchNameOrNumberAndCreateItem and matchNameOrSoftphoneAndCreateItem decide each candidate and
 * color the matched ranges with the brand tint.
 */
package com.lanvino.common.uireusable.dataprovider

import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import com.lanvino.common.R
import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.forEach
import com.lanvino.common.util.t9.SmartDialNameMatcher
import com.lanvino.common.util.t9.T9ListItem

class T9DataProvider (
    private val context : Context,
    private val getString: (resourceId: Int) -> String,
    private val contentResolver: ContentResolver,
    private val branding : Branding,
    private val androidContactsRepository: AndroidContactsRepository,
    private val contactsDB : ContactsDB,
    private val xmppBuddies: XmppBuddies,
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder,
    private val sipBuddies: SipBuddies
) {

    /**
     * Blocks the calling thread until the Android contacts flowable emits, then casts that first
     * value to SortedAndroidContacts; a value of another type throws ClassCastException. Presence
     * is looked up per contact through sipBuddies while matching.
     */
    fun filter(searchText : String): List<T9ListItem> {
        return filter(context
            , getString
            , branding
            , androidContactsRepository.contactsFlowable.blockingFirst() as SortedAndroidContacts
            , contentResolver
            , contactsDB.allSoftphones
            , xmppBuddies.allBuddies
            , xmppBuddyNameFormatterHolder.current
            , { it->getPresenceForContact(sipBuddies, it) }
            , searchText)
    }
}

private const val TAG = "T9DataProvider"

/**
 * Returns null when no SIP buddy has this contact id or that buddy has no presence; the item then
 * carries no presence status.
 */
private fun getPresenceForContact(sipBuddies: SipBuddies, contact: AndroidContact): EPresenceStatus? {
    return sipBuddies.getSipBuddyByContactId(contact.contactId)?.presence?.status
}

/**
 * Returns an empty list when the sanitized query is empty; otherwise each returned item matched
 * the query on its name or on its number or softphone.
 */
fun filter(
    context: Context,
    getString: (Int) -> String,
    branding: Branding,
    sortedAndroidContacts: SortedAndroidContacts,
    contentResolver: ContentResolver,
    briaSoftphones: List<ContactsDB.Softphone>,
    xmppBuddies: Collection<XmppBuddy>,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    getPresenceForContact: (AndroidContact) -> EPresenceStatus?,
    searchText: String
): List<T9ListItem> {
        // return empty list immediately if the search text is empty
        val sanitizedSearchText = sanitizeQuery(searchText)
        if (sanitizedSearchText.isEmpty()) return emptyList()

        // One matcher serves all sources, and its matchPositions are read right after each
        // matchesName call inside the item helpers.
        val matcher = SmartDialNameMatcher(sanitizedSearchText)
        // 1. Create empty MutableList<T9ListItem> called result
        val result = mutableListOf<T9ListItem>()

        // the total number (including items from both android and xmpp contacts) must not exceed QUERY_RESULT_LIMIT
        val QUERY_RESULT_LIMIT = 40

        // 2. Create and add items based on Android contact database query
        result.addAll(
            findMatchingNumbersAndSipAddressesInAndroidDatabase(
                context,
                contentResolver,
                QUERY_RESULT_LIMIT - result.size,
                sortedAndroidContacts,
                getPresenceForContact,
                matcher,
                branding,
                getString
            )
        )

        // 3. Create and add items based on Contact database query.
        val fromBriaDb = findMatchingSoftphonesInBriaDatabase(
            briaSoftphones,
            getString,
            sortedAndroidContacts,
            matcher,
            branding,
            getPresenceForContact
        )

        // 4. Create and add items based on iterating over XMPP buddies
        val fromXmpp = findMatchingNumbersAndSoftphonesAmongXmppBuddies(
            xmppBuddies,
            getString,
            matcher,
            branding,
            xmppBuddyNameFormatter
        )

        // The database and XMPP results are lazy sequences, so take stops building candidates once
        // the remaining room is filled. With 30 Android matches only 10 more are built, database
        // softphones before XMPP items; with 40 none are evaluated. The cap is applied before
        // sorting, so which items survive depends on source order, not on the final alphabetical
        // position.
        result.addAll(
            (fromBriaDb + fromXmpp)
                .take(QUERY_RESULT_LIMIT - result.size)
        )

        // 5. Sort the result
        if (result.size > 1) {
            // The sort is stable, so items with the same nameForSorting keep the order in which
            // they were collected.
            result.sortWith(Comparator { resultLeft, resultRight ->
                compareValues(resultLeft.nameForSorting, resultRight.nameForSorting)
            })
        }

        return result
}

/**
 * Strips all whitespace and uses the stripped text only when what remains is all digits. For
 * example "555 12 34" becomes "5551234", while "ann 5" is returned unchanged. A query of only
 * whitespace leaves nothing to test and is returned as is, so it passes the isEmpty check in
 * filter.
 */
private fun sanitizeQuery(query: String): String {
    val withoutWhitespace = query.replace("\\s".toRegex(), "")
    return if (withoutWhitespace.isNotEmpty() && TextUtils.isDigitsOnly(withoutWhitespace))
        withoutWhitespace
    else query
}

/**
 * Walks every phone-number and SIP-address row of the contacts data table, sorted by lowercase
 * display name, and turns each row whose contact is in sortedAndroidContacts into a candidate.
 * Items stop being added once limit is reached, though remaining rows are still read. A null
 * cursor yields an empty list, and use closes the cursor afterwards.
 */
private fun findMatchingNumbersAndSipAddressesInAndroidDatabase(
    context: Context,
    contentResolver: ContentResolver,
    limit: Int,
    sortedAndroidContacts: SortedAndroidContacts,
    getPresenceForContact: (AndroidContact) -> EPresenceStatus?,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    getString: (Int) -> String,
): List<T9ListItem> {
    val result = mutableListOf<T9ListItem>()

    // The column order fixes the indexes used below: 0 contact id, 1 MIME type, 2 number, 3 type,
    // 4 label. Phone.NUMBER and SipAddress.SIP_ADDRESS are the same data column, so index 2 holds
    // the SIP address on SIP rows.
    val projection = arrayOf(
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL
    )

    contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        projection,
        """
   ${ContactsContract.Data.MIMETYPE} = '${ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}'
OR ${ContactsContract.Data.MIMETYPE} = '${ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE}' 
""",
        null,
        "LOWER(${ContactsContract.Data.DISPLAY_NAME}) ASC"
    )?.use { cursor ->
        cursor.forEach { cursorRow ->
            if (result.size < limit) {
                // get corresponding AndroidContact
                val phoneContact = sortedAndroidContacts.contactsMap[cursorRow.getString(0).orEmpty()]
                // Rows whose contact id is missing from contactsMap are skipped and do not count
                // against the limit.
                if (phoneContact != null) {
                    // The selection returns only phone and SIP rows, so any row that is not a SIP
                    // address is handled as a phone number.
                    if (cursorRow.getString(1) != ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE) {
                        // insert phone number
                        // find label for phone type (mobile / work / etc.)
                        val labelRes = cursorRow.getInt(3)

                        // A custom type shows the user-entered label column; any other type
                        // becomes the provider's localized type name, such as the text for mobile
                        // or work.
                        val numberLabel =
                            if (labelRes == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM)
                                cursorRow.getString(4).orEmpty()
                            else ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                context.resources, labelRes,
                                ""
                            ).toString()

                        matchNameOrNumberAndCreateItem(
                            phoneContact.nameForDisplay,
                            cursorRow.getString(2).orEmpty(),
                            smartDialNameMatcher,
                            branding,
                            phoneContact.nameForSorting,
                            Avatar.of(phoneContact.avatarUri),
                            numberLabel,
                            getPresenceForContact(phoneContact)
                        )?.let(result::add)
                    } else {
                        // insert sip address
                        matchNameOrSoftphoneAndCreateItem(
                            phoneContact.nameForDisplay,
                            cursorRow.getString(2).orEmpty(),
                            smartDialNameMatcher,
                            branding,
                            phoneContact.nameForSorting,
                            Avatar.of(phoneContact.avatarUri),
                            getString,
                            getPresenceForContact(phoneContact)
                        )?.let(result::add)
                    }
                }
            }
        }
    }
    return result
}

/**
 * Lazily matches each non-empty softphone entry whose contactId is found in sortedAndroidContacts,
 * using that contact's name, avatar and presence; entries for unknown contacts are dropped.
 * Nothing runs until filter consumes the sequence.
 */
private fun findMatchingSoftphonesInBriaDatabase(
    briaSoftphones: List<ContactsDB.Softphone>,
    getString: (Int) -> String,
    sortedAndroidContacts: SortedAndroidContacts,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    getPresenceForContact: (AndroidContact) -> EPresenceStatus?,
): Sequence<T9ListItem> {
    return briaSoftphones
        .asSequence()
        .filter {
            it.softphone.isNotEmpty()
        }
        .mapNotNull {
            sortedAndroidContacts.contactsMap[it.contactId]?.let { phoneContact ->
                matchNameOrSoftphoneAndCreateItem(
                    phoneContact.nameForDisplay,
                    it.softphone,
                    smartDialNameMatcher,
                    branding,
                    phoneContact.nameForSorting,
                    Avatar.of(phoneContact.avatarUri),
                    getString,
                    getPresenceForContact(phoneContact)
                )
            }
        }
}

/**
 * Yields one candidate per non-empty vCard phone number and one per non-empty vCard softphone, so
 * one buddy can appear several times. All number matches come before any softphone match, which
 * decides what survives the cap in filter.
 */
fun findMatchingNumbersAndSoftphonesAmongXmppBuddies(
    xmppBuddies: Collection<XmppBuddy>,
    getString: (Int) -> String,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter
): Sequence<T9ListItem> {
    // match numbers of xmpp buddies
    val matchedOnNumber =
        xmppBuddies.asSequence()
            .flatMap { xmppBuddy ->
                xmppBuddy.vCard.phoneList.asSequence()
                    .map { Pair(xmppBuddy, it) }
            }
            .filter { it.second.number.isNotEmpty() }
            .mapNotNull { pair ->
                val (xmppBuddy, number) = pair
                // The label is the string for the number's first phone type, or for Cell when it
                // has none, with colons removed.
                matchNameOrNumberAndCreateItem(
                    xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(xmppBuddy),
                    number.number,
                    smartDialNameMatcher,
                    branding,
                    xmppBuddyNameFormatter.formatNameForSorting(xmppBuddy),
                    Avatar.of(xmppBuddy),
                    getString(
                        (number.phoneTypes.firstOrNull()
                            ?: VCardPhoneNumber.Type.Cell).stringRes
                    ).replace(":", ""),
                    xmppBuddy.presence.status
                )
            }

    // match softphones of xmpp buddies
    val matchedOnSoftphone = xmppBuddies
        .asSequence()
        .filter { !it.vCard.softphone.isNullOrEmpty() }
        .mapNotNull { xmppBuddy ->
            matchNameOrSoftphoneAndCreateItem(
                xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(xmppBuddy),
                xmppBuddy.vCard.softphone.orEmpty(),
                smartDialNameMatcher,
                branding,
                xmppBuddyNameFormatter.formatNameForSorting(xmppBuddy),
                Avatar.of(xmppBuddy),
                getString,
                xmppBuddy.presence.status
            )
        }

    return matchedOnNumber + matchedOnSoftphone
}

/**
 * The name is highlighted at every position reported by matchesName, and the number at the single
 * range returned by matchesNumber; the unmatched part stays plain text. Returns an item when
 * either matches and null when neither does, so callers drop non-matches with mapNotNull or let.
 */
fun matchNameOrNumberAndCreateItem(
    nameForDisplay: CharSequence,
    number: String,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    nameForSorting: String,
    avatar: Avatar,
    numberLabel: String,
    presenceStatus: EPresenceStatus?
): T9ListItem? {

    var spannableName:CharSequence = nameForDisplay
    val nameMatches = smartDialNameMatcher.matchesName(nameForDisplay.toString())

    if (nameMatches)
        spannableName = SpannableStringBuilder(nameForDisplay).apply {
            smartDialNameMatcher.matchPositions.forEach {
                setSpan(
                    ForegroundColorSpan(branding.colorBrandTint.value),
                    it.start,
                    it.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

    var spannableNumber:CharSequence = number
    val matchPositionForNumber = smartDialNameMatcher.matchesNumber(number.toString())

    if (matchPositionForNumber != null)
        spannableNumber = SpannableStringBuilder(number).apply {
            setSpan(
                ForegroundColorSpan(branding.colorBrandTint.value),
                matchPositionForNumber.start,
                matchPositionForNumber.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

    return if (nameMatches || (matchPositionForNumber != null)) T9ListItem(
        nameForSorting,
        spannableName,
        spannableNumber,
        numberLabel,
        avatar,
        presenceStatus
    ) else null
}

/**
 * Works like matchNameOrNumberAndCreateItem, except that the softphone is tested with matchesName
 * rather than matchesNumber and the label is always the softphone type string.
 */
fun matchNameOrSoftphoneAndCreateItem(
    nameForDisplay: CharSequence,
    softphone: String,
    smartDialNameMatcher: SmartDialNameMatcher,
    branding: Branding,
    nameForSorting: String,
    avatar: Avatar,
    getString: (Int) -> String,
    presenceStatus: EPresenceStatus?
): T9ListItem? {
    var spannableName:CharSequence = nameForDisplay
    val nameMatches = smartDialNameMatcher.matchesName(nameForDisplay.toString())

    if (nameMatches)
        spannableName = SpannableStringBuilder(nameForDisplay).apply {
            smartDialNameMatcher.matchPositions.forEach {
                setSpan(
                    ForegroundColorSpan(branding.colorBrandTint.value),
                    it.start,
                    it.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

    var spannableSoftphone:CharSequence = softphone
    // The same matcher is reused here after the name was matched; the name spans above were
    // already built from matchPositions before this call.
    val softphoneMatches = smartDialNameMatcher.matchesName(softphone.toString())

    if (softphoneMatches)
        spannableSoftphone = SpannableStringBuilder(softphone).apply {
            smartDialNameMatcher.matchPositions.forEach {
                setSpan(
                    ForegroundColorSpan(branding.colorBrandTint.value),
                    it.start,
                    it.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

    return if (nameMatches || softphoneMatches) T9ListItem(
        nameForSorting,
        spannableName,
        spannableSoftphone,
        getString(R.string.tPhoneTypeSoftphone),
        avatar,
        presenceStatus
    ) else null
}
