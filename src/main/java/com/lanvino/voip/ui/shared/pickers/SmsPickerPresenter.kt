/*
 * Builds the recipient list for an SMS picker. It reads phone and SIP rows from the Android
 * contacts provider, merges them with softphone entries from the local contacts store, and filters
 * and sorts them against a debounced search query. The presenter exposes the result as a replayed
 * `data` stream and derives from it which layout to show: progress, one of the empty states, or
 * the list. The selection, the query and the loading flag sit in serialized behavior processors
 * that these streams share, and `cleanSlate` resets them. When picking ends, the selection becomes
 * de-duplicated PhoneNumber objects after a dial plan is applied.
 */
package com.lanvino.voip.ui.shared.pickers

import android.content.ContentResolver
import android.provider.ContactsContract
import android.text.TextUtils
import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.EAccountSetting
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.contacts.compareNames
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log
import com.lanvino.common.util.forEach
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SmsPickerPresenter : AbstractPresenter() {
    enum class ShowInUI {
        Progress,
        EmptyPermissionIsMissing,
        EmptyNoContacts,
        EmptyNoMatches,
        Recycler
    }

    /**
     * Set only through cleanSlate, which falls back to 20 when given null. Nothing in this class
     * enforces the limit.
     */
    var maxNumberOfSelectedItems: Int = 20
        private set

    /**
     * Holds the last ListData emitted by `data`, written in its doOnNext. visibleLayout starts
     * from it, so a new subscriber gets a layout before the pipeline recomputes.
     */
    var cachedData: ListData = ListData.Unfiltered(emptyList(), emptyList(), Sections(emptyList()))

    /**
     * A behavior processor lets late subscribers and blockingFirst see the current selection at
     * once. toSerialized allows it to be fed from more than one thread.
     */
    var selectedItems: FlowableProcessor<List<Item>> = BehaviorProcessor.createDefault(emptyList<Item>()).toSerialized()
    private val accounts: IAccounts
        get() = BriaGraph.accounts

    internal val contactsDB: ContactsDB
        get() = BriaGraph.contactsDB

    private val androidContactsRepository: AndroidContactsRepository
        get() = BriaGraph.androidContactsRepository

    private val permissionsObservable: PermissionsObservable
        get() = BriaGraph.permissionsObservable

    private val contentResolver: ContentResolver
        get() = BriaGraph.contentResolver

    private val contactsApi: ContactsApi
        get() = BriaGraph.contactsApi

    internal val branding: Branding
        get() = BriaGraph.branding

    /**
     * Starts at "" so that `data` and visibleLayout can emit before anything is typed. Because a
     * behavior processor always holds a value, blockingFirst in the searchQuery getter returns
     * immediately.
     */
    private val searchProcessor: FlowableProcessor<String> =
            BehaviorProcessor.createDefault("").toSerialized()

    /**
     * Stays true until the first ListData is computed. While it is true, visibleLayout reports
     * Progress whatever else is known.
     */
    private val isLoading: FlowableProcessor<Boolean> =
            BehaviorProcessor.createDefault(true).toSerialized()


    /**
     * Re-queries the provider whenever the read-contacts permission changes or contactsApi
     * signals. startWith(GenericSignal) lets combineLatest fire once without waiting for a first
     * change signal. replay(1).refCount() shares one query among subscribers and hands its latest
     * result to new ones.
     */
    private val phonesAndSipAddressesFlowable: Flowable<Map<String, List<AndroidPhoneBookItem>>> =
            Flowables.combineLatest(
                    permissionsObservable.readContacts,
                    contactsApi.observable
                            .toFlowable(BackpressureStrategy.LATEST)
                            .startWith(GenericSignal)
            )
            .observeOn(Schedulers.computation())
            .map<Map<String, List<AndroidPhoneBookItem>>> { (hasReadContactsPermission) ->
                if (hasReadContactsPermission) {
                    // This runs on the computation scheduler set just above, so the blocking
                    // provider query stays off the caller's thread.
                    queryAndroidPhoneBook(contentResolver)
                } else {
                    // Without permission no phone-book rows exist, so only softphone entries can
                    // survive in search.
                    emptyMap()
                }
            }
            .onBackpressureLatest()
            .replay(1)
            .refCount()

    /**
     * Rebuilds the list whenever contacts, phone rows, the selection or the query change. The
     * query is de-duplicated and debounced by 300 ms, so typing does not trigger a rebuild per
     * keystroke. The debounce also delays the initial "" by 300 ms, so the first list waits at
     * least that long.
     */
    val data: Flowable<ListData> = combineLatest(
                androidContactsRepository.contactsFlowable,
                phonesAndSipAddressesFlowable,
                selectedItems,
                searchProcessor
                    .distinctUntilChanged()
                    .debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
            )
            .onBackpressureLatest()
            .observeOn(Schedulers.computation())
             .map{ (sortedAndroidContacts, phonesAndSipAddresses, selectedItems, searchQuery) ->

                    PerfLog.logR("SmsPickerPresenter.data") {
                        Log.d("SmsPickerPresenter", "Calculating data...")

                        val queryFilter: QueryFilter = QueryFilter(branding.colorBrandTint)
                        val queryTokens = QueryFilter.getQueryTokens(searchQuery)

                        // search returns a mutable list so that Literal items can be inserted at
                        // its front below.
                        val dataItems: MutableList<Item> = search(
                                sortedAndroidContacts,
                                phonesAndSipAddresses,
                                contactsDB.allSoftphones,
                                queryFilter,
                                queryTokens)

                        when {
                            // With no query, the selected Literal items (typed numbers) are placed
                            // first so they stay visible, since search never produces them.
                            // Sections are built only from PhoneBook names, in list order.
                            searchQuery.isEmpty() -> {
                                dataItems.addAll(
                                        0,
                                        selectedItems.filterIsInstance<Item.Literal>()
                                )

                                val items: Sequence<String> = dataItems.asSequence()
                                        .filterIsInstance<Item.PhoneBook>()
                                        .map { it.contact.nameForSorting }

                                ListData.Unfiltered(dataItems, selectedItems, Sections(items))
                            }
                            // For example, "+1 555 0100" qualifies: the typed text becomes a
                            // Literal at the top, followed by any contact matches. It is skipped
                            // if already selected, because Literals compare by number.
                            freeTextOkAsRecipient(searchQuery) -> {
                                // Create a Literal from the typed search query and add that to the beginning of the list of items
                                val item = Item.Literal(searchQuery)

                                if (!selectedItems.contains(item)) {
                                    dataItems.add(0, Item.Literal(searchQuery))
                                }

                                ListData.Filtered(dataItems, selectedItems, queryFilter, queryTokens)
                            }
                            else -> {
                                // Text that is not a number shows only contact matches, with no
                                // Literal to pick.
                                ListData.Filtered(dataItems, selectedItems, queryFilter, queryTokens)
                            }
                        }
                    }
                }
                .doOnNext { data -> Log.d("SmsPickerPresenter", "Data calculated, items: ${data.items.size}") }
                .doOnNext { data ->
                    cachedData = data

                    // Let the view know that the loading stage is over
                    isLoading.onNext(false)
                }
                .replay(1)
                .refCount()

    /**
     * Resets the shared state for a new picking session. Assigning searchQuery pushes "" into
     * searchProcessor, so `data` recomputes an unfiltered list with an empty selection.
     */
    fun cleanSlate(maxNumberOfSelectedItems: Int?) {
        this.maxNumberOfSelectedItems = maxNumberOfSelectedItems ?: 20

        cachedData = ListData.Unfiltered(emptyList(), emptyList(), Sections(emptyList()))

        selectedItems.onNext(emptyList())

        searchQuery = ""
    }

    /**
     * Reads the current selection through blockingFirst and keeps its order. SIP items get
     * SIP_ADDRESS and everything else PHONE_NUMBER. numberType is -1 unless the item carries a
     * phone-book type.
     */
    fun convertSelectedItemsToPhoneNumberObjects(): List<PhoneNumber> {
        val result = mutableListOf<PhoneNumber>()

        selectedItems.blockingFirst().forEach { item ->
            val number = applyDialPlan(item.number)

            val type: PhoneNumber.MainType =
                    if (item is Item.PhoneBook.Sip) PhoneNumber.MainType.SIP_ADDRESS
                    else PhoneNumber.MainType.PHONE_NUMBER

            val numberType: Int = when(item) {
                is Item.PhoneBook.Sip -> -1
                is Item.PhoneBook.Phone -> item.numberType
                is Item.Literal -> -1
            }

            val phoneNumberObject = PhoneNumber(type, numberType, number)

            // De-duplication runs on the dial-planned string, and the first occurrence wins. For
            // example, a typed Literal and a contact phone that both end up as the same string
            // yield one entry.
            if (phoneNumberObject.number !in result.map { it.number }) {
                result.add(phoneNumberObject)
            }
        }

        return result
    }

    /**
     * Uses the first account whose IsSMS setting is true. If no such account exists, the number is
     * returned unchanged. SIP addresses pass through here too.
     */
    private fun applyDialPlan(number: String): String {
        var result = number

        val smsCapableAccounts: List<Account> = accounts.getAccounts { account -> account.getBool(EAccountSetting.IsSMS) }

        if (smsCapableAccounts.isNotEmpty()) {
            result = DialPlanHelper.applyDialPlan(result, smsCapableAccounts[0])
        }

        return result
    }


    /**
     * The setter feeds searchProcessor, which `data` debounces. The getter returns the latest
     * value at once.
     */
    var searchQuery: String
    get() = searchProcessor.blockingFirst()
    set(queryForSearch) = searchProcessor.onNext(queryForSearch)

    /**
     * Reads the raw, undebounced query, so the indexer hides as soon as text is typed, while the
     * list follows up to 300 ms later.
     */
    val isIndexerVisible: Flowable<Boolean>
        get() = searchProcessor.map { it.isEmpty() }

    /**
     * Each read builds a new combined stream. startWith(cachedData) lets a layout be chosen before
     * `data` emits.
     */
    val visibleLayout: Flowable<ShowInUI>
        get() = combineLatest(
                        isLoading,
                        searchProcessor,
                        permissionsObservable.readContacts,
                        data.startWith(cachedData)
                )
                .observeOn(Schedulers.computation())
                .map {(isLoading, searchQuery, hasReadContactPermission, listData) ->
                    when {
                        // Loading takes precedence over everything else. An empty list without
                        // permission always shows EmptyPermissionIsMissing, even with a query.
                        // With permission, an empty query means EmptyNoContacts and any other
                        // query EmptyNoMatches.
                        isLoading -> ShowInUI.Progress
                        listData.items.isEmpty() -> {
                            when {
                                hasReadContactPermission -> when {
                                    searchQuery.isEmpty() -> ShowInUI.EmptyNoContacts
                                    else -> ShowInUI.EmptyNoMatches
                                }
                                else -> ShowInUI.EmptyPermissionIsMissing
                            }
                        }
                        else -> ShowInUI.Recycler
                    }
                }

    sealed class Item private constructor(val number: String) {
        class Literal(number: String) : Item(number) {

            /**
             * Literals are equal by number alone; the contains check in `data` relies on this.
             */
            override fun equals(other: Any?) = number == (other as? Literal)?.number

            override fun hashCode() = number.hashCode()

            override fun getAvatar(): Avatar = Avatar.None
        }

        sealed class PhoneBook private constructor(
                val contact: AndroidContact,
                number: String,
        ) : Item(number) {
            override fun getAvatar(): Avatar = Avatar.of(contact.avatarUri)

            class Phone(
                    contact: AndroidContact,
                    number: String,
                    val numberType: Int,
            ) : PhoneBook(contact, number) {
                // A Phone equals another Phone only when contact id, number type and number all
                // match. hashCode uses only contactId, which equal items share, so all numbers of
                // one contact fall into the same hash bucket.
                override fun equals(other: Any?) = contact.contactId == (other as? Phone)?.contact?.contactId &&
                        numberType == (other as? Phone)?.numberType &&
                        number == (other as? Phone)?.number

                override fun hashCode() = contact.contactId.hashCode()
            }

            class Sip(
                    contact: AndroidContact,
                    number: String,
            ) : PhoneBook(contact, number) {
                /**
                 * A Sip never equals a Phone, even when both carry the same contact and number.
                 */
                override fun equals(other: Any?) = contact.contactId == (other as? Sip)?.contact?.contactId &&
                        number == (other as? Sip)?.number

                override fun hashCode() = contact.contactId.hashCode()
            }
        }

        abstract fun getAvatar(): Avatar
    }

    /**
     * Each instance copies the selection into its own mutable list, so changing it leaves the list
     * held by selectedItems untouched.
     */
    sealed class ListData private constructor(
        val items: List<Item>,
        val selectedItems: MutableList<Item>,
        val sections: Sections,
    ) {
        class Unfiltered(
            items: List<Item>,
            selectedItems: List<Item>,
            sections: Sections,
        ) : ListData(items, selectedItems.toMutableList(), sections)

        /**
         * Filtered lists always carry empty Sections, along with the filter and tokens used to
         * build their items.
         */
        class Filtered(
            items: List<Item>,
            selectedItems: List<Item>,
            val queryFilter: QueryFilter,
            val queryTokens: QueryFilter.QueryTokens,
        ) : ListData(items, selectedItems.toMutableList(), Sections(emptyList()))
    }

    companion object {
        // Accepts a query made only of digits, optionally prefixed with a single "+"; spaces are ignored
        fun freeTextOkAsRecipient(query: String?): Boolean =
                query?.replace(" ", "")?.takeIf(String::isNotBlank)?.removePrefix("+")?.let {
                    // Requires non-blank digits after one "+" is removed. "+" gives "" and is
                    // rejected. "++1" leaves "+1" and is rejected. "12 34" becomes "1234" and is
                    // accepted. Null is also rejected.
                    it.isNotBlank() && TextUtils.isDigitsOnly(it)
                } ?: false
    }
}

private const val TAG = "SmsPickerPresenter"

/**
 * Queries the Data table for phone and SIP rows across all contacts and groups them by CONTACT_ID.
 * A null cursor yields an empty map.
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

    return if (phoneBookCursor != null) {
        phoneBookCursor.use { cursor ->
            Log.d(TAG, "Found ${cursor.count} rows.")
            // The row count bounds the number of distinct contacts, so the map never has to grow.
            // Columns are read by index in projection order: 0 id, 1 mimetype, 2 number, 3 type.
            HashMap<String, MutableList<AndroidPhoneBookItem>>(cursor.count).apply {
                cursor.forEach {
                    val contactId = cursor.getString(0)
                    // Gets or creates the list for this contact, so every row of a contact lands
                    // in one list.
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
 * Turns provider rows and softphones into PhoneBook items, dropping any whose contact id is
 * missing from contactsMap. Provider rows become Sip or Phone by mimetype, while softphones always
 * become Sip. An item is kept when either its display name or its number matches the query tokens.
 */
fun search(
    sortedAndroidContacts: SortedAndroidContacts,
    phonesAndSipAddresses: Map<String, List<AndroidPhoneBookItem>>,
    briaSoftphones: List<ContactsDB.Softphone>,
    queryFilter: QueryFilter,
    queryTokens: QueryFilter.QueryTokens,
): MutableList<SmsPickerPresenter.Item> {

    return (
            phonesAndSipAddresses
                .values.asSequence()
                .flatten()
                .mapNotNull {
                    val androidContact = sortedAndroidContacts.contactsMap[it.contactId] ?: return@mapNotNull null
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
            queryFilter.isMatch(it.contact.nameForDisplay, queryTokens) ||
                    queryFilter.isMatch(it.number, queryTokens)
        }
        .sortedWith { i1, i2 ->
            val name1 = i1.contact.nameForSorting
            val name2 = i2.contact.nameForSorting
            // Names are compared with compareNames first. Items with equal names fall back to a
            // plain string comparison of numbers, so "+1555" sorts before "555" because '+'
            // precedes '5'.
            val c = compareNames(name1, name2)
            if (c != 0) {
                return@sortedWith c
            }
            i1.number.compareTo(i2.number)
        }
        .toMutableList()
}
