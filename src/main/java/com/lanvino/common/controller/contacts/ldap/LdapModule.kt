/*
 * Keeps an LDAP directory client for the app, built on the SDK's LDAP API. When the SIP stack
 * observable emits, it creates a client, registers a result handler and connects if the feature is
 * on; it also clears cached results when the network drops. startQueryToServer turns the settings
 * into a search filter and sends it. Results come back asynchronously through the handler, which
 * replaces the cached list and notifies observers. isSearchProcess goes true when a query is sent
 * and false whenever the list is reported updated, and the cache can then be searched locally by
 * number, name, nickname or prefix.
 */
package com.lanvino.common.controller.contacts.ldap

import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ESetting.*
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Validator
import com.counterpath.sdk.SipLdapApi
import com.counterpath.sdk.handler.SipLdapHandler
import com.counterpath.sdk.pb.Ldap
import com.counterpath.sdk.pb.Ldap.LdapCertStrategy
import com.counterpath.sdk.pb.Ldap.LdapEncryption
import com.counterpath.sdk.pb.Ldap.LdapErrorType
import com.counterpath.sdk.pb.Ldap.LdapSearchScope
import com.counterpath.sdk.pb.Ldap.LdapState
import com.counterpath.sdk.pb.Ldap.onErrorEvent
import com.counterpath.sdk.pb.Ldap.onLdapDataEvent
import com.counterpath.sdk.pb.Ldap.onStateChangedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.Locale

/**
 * Also acts as a settings observer for the twelve per-field search toggles, so it can drop cached
 * results when the last toggle is switched off.
 */
class LdapModule constructor(val settings: Settings, val networkStateReceiver: NetworkStateReceiver) : ISettingsObserver {
    private val TAG = "LdapModule"

    /**
     * Cache of the latest search results. onLdapData replaces it, and a no-results error or
     * network loss clears it. getLdapList and filteredCachedData with an empty string hand out
     * this same list, so callers see later changes to it.
     */
    private val mDirectorySearchData: MutableList<LdapContactDataObject> = mutableListOf()

    private val m_observableAdapter =
        SyncObservableDelegate<ILdapModuleObserver>()

    /**
     * Client handle returned by CreateClient and passed to every API call. It stays 0 until
     * initLdapApi runs.
     */
    private var mLdapHandle: Int = 0
    /**
     * Counts the filter clauses added by addLdapFilterIfEnabled during one startQueryToServer call
     * and is reset at the start of each call.
     */
    private var mTotalFilters: Int = 0
    /**
     * Written only by onStateChanged. Reaching Connected is what triggers the automatic wildcard
     * search.
     */
    private var mCurrentState: LdapState = LdapState.Disconnected

    /**
     * Assigned in initLdapApi. connect, disconnect, destroy and startQueryToServer read it, so
     * they may only run after the stack observable has emitted, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mApi: SipLdapApi

    /**
     * A BehaviorProcessor replays its latest value to new subscribers, and toSerialized lets
     * onNext be called from different threads. Nothing is emitted until the first query or update.
     */
    val isSearchProcess: FlowableProcessor<Boolean> = BehaviorProcessor.create<Boolean>().toSerialized()

    /**
     * Used as the automatic search term. A needle containing it switches addLdapFilterIfEnabled
     * from prefix matching to an exact clause end.
     */
    val WILD_CARD = "*"

    /**
     * Set only for non-empty queries. onSettingsChanged resets it to empty when no field filter is
     * left enabled.
     */
    private var lastSearchedQuery: String = ""         //last query sent to the server


    /**
     * Only onError and applyDataSettings (on an empty server) set this. getErrorDataString reads
     * it.
     */
    private var mCurrentErrorType: LdapErrorType = LdapErrorType.NoError


    /**
     * These are the same twelve toggles as listOfLdapFilters. LdapFilterDisplayName is not among
     * them, so changing it does not reach onSettingsChanged.
     */
    private val mObservedSettings = EnumSet.of<ESetting>(ESetting.LdapFilterFirstName, ESetting.LdapFilterLastName, ESetting.LdapFilterSoftphone, ESetting.LdapFilterJobTitle, ESetting.LdapFilterDepartment, ESetting.LdapFilterCity, ESetting.LdapFilterWorkPhone, ESetting.LdapFilterOfficePhone, ESetting.LdapFilterHomePhone, ESetting.LdapFilterMobilePhone, ESetting.LdapFilterEmail, ESetting.LdapFilterJabber)

    /**
     * Registered on the API in initLdapApi and removed in destroy. Its callbacks are the only
     * place search results and client state arrive.
     */
    private val mHandlerSipLdapHandler = object : SipLdapHandler.SipLdapHandlerAdapter() {
        override fun onLdapData(api: SipLdapApi, evt: onLdapDataEvent) {
            Log.i(TAG, "onLdapData")
            // Entries are gathered into a fresh list so the cache is swapped only once every entry
            // has been converted.
            val entries: MutableList<LdapContactDataObject> = mutableListOf()

            for (dataEntry in evt.dataEntry) {
                Log.i(TAG, "============ LDAP DATA  =============== ")
                Log.i(TAG, "onStateChanged: DisplayName = ${dataEntry.displayName}")
                Log.i(TAG, "onStateChanged: FirstName = ${dataEntry.firstName}")
                Log.i(TAG, "onStateChanged: LastName = ${dataEntry.lastName}")
                Log.i(TAG, "onStateChanged: Softphone = ${dataEntry.softphone}")
                Log.i(TAG, "onStateChanged: JobTitle = ${dataEntry.jobTitle}")
                Log.i(TAG, "onStateChanged: Department = ${dataEntry.department}")
                Log.i(TAG, "onStateChanged: City = ${dataEntry.city}")
                Log.i(TAG, "onStateChanged: WorkPhone = ${dataEntry.workPhone}")
                Log.i(TAG, "onStateChanged: OfficePhone = ${dataEntry.officePhone}")
                Log.i(TAG, "onStateChanged: HomePhone = ${dataEntry.homePhone}")
                Log.i(TAG, "onStateChanged: MobilePhone = ${dataEntry.mobilePhone}")
                Log.i(TAG, "onStateChanged: Email = ${dataEntry.email}")
                Log.i(TAG, "onStateChanged: Jabber = ${dataEntry.jabber}")

                // The mobile number goes in through the constructor. The other fields below are
                // set only when the server value is non-empty, so empty attributes leave the
                // object's own defaults in place.
                val obj = LdapContactDataObject(
                    dataEntry.displayName,
                    -1,
                    dataEntry.firstName,
                    dataEntry.lastName,
                    dataEntry.mobilePhone
                )

                if (dataEntry.email.isNotEmpty()) obj.emailAddress = dataEntry.email
                if (dataEntry.officePhone.isNotEmpty()) obj.officePhoneNumber = dataEntry.officePhone
                if (dataEntry.workPhone.isNotEmpty()) obj.businessPhoneNumber = dataEntry.workPhone
                if (dataEntry.homePhone.isNotEmpty()) obj.homePhoneNumber = dataEntry.homePhone
                if (dataEntry.softphone.isNotEmpty()) obj.softphone = dataEntry.softphone
                if (dataEntry.department.isNotEmpty()) obj.department = dataEntry.department
                if (dataEntry.jabber.isNotEmpty()) obj.jabber = dataEntry.jabber
                if (dataEntry.jobTitle.isNotEmpty()) obj.jobTitle = dataEntry.jobTitle
                if (dataEntry.city.isNotEmpty()) obj.city = dataEntry.city

                entries.add(obj)
            }

            // The sort is case-insensitive on nickName: "bob", "Alice" become "Alice", "bob".
            // Kotlin's sortBy puts null selector values first.
            if (entries.size > 1) entries.sortBy { it.nickName?.lowercase(Locale.getDefault()) }

            // Each data event replaces the previous results instead of adding to them, then
            // notifies observers and ends the loading state.
            mDirectorySearchData.clear()
            mDirectorySearchData.addAll(entries)
            fireOnDirectoryListUpdated()
        }

        override
        fun onStateChanged(api: SipLdapApi, evt: onStateChangedEvent) {
            Log.i(TAG, "onStateChanged state = " + evt.ldapState)
            mCurrentState = evt.ldapState
            // When on-demand search is off, every transition to Connected sends "*". Because that
            // needle contains the wildcard, each clause becomes an exact "(attr=*)" that matches
            // every entry with that attribute.
            if (isAutomaticallyStartSearch && (mCurrentState == LdapState.Connected)) {
                startQueryToServer(WILD_CARD)
            }
        }

        override
        fun onError(api: SipLdapApi, evt: onErrorEvent) {
            mCurrentErrorType = evt.errorType
            Log.i(TAG, "onErrorMessage= " + evt.errorText)
            Log.i(TAG, "onErrorType= " + mCurrentErrorType.toString())
            // A connection error disconnects, which also notifies. No results clears the cache and
            // notifies. A search error keeps the cache but still notifies, so isSearchProcess
            // returns to false. Other error types are only recorded.
            if (mCurrentErrorType == LdapErrorType.LdapConnectionError) {
                disconnect()
            } else if (mCurrentErrorType == LdapErrorType.LdapNoResults) {
                clearAllCollections()
            } else if (mCurrentErrorType == LdapErrorType.LdapSearchError) {
                fireOnDirectoryListUpdated()
            }
        }
    }

    private var mStackManagerDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null //for detecting network state changes

    /**
     * This inverts the setting: LdapSearchOnDemand false means search automatically on connect.
     */
    val isAutomaticallyStartSearch: Boolean get() = !settings.getBool(ESetting.LdapSearchOnDemand)

    //stuff related to LDAP settings
    private var listOfLdapFilters: ArrayList<ESetting>


    init {
        // initLdapApi runs for each stack manager the observable emits. An error from the
        // observable is rethrown as a RuntimeException.
        mStackManagerDisposable = SipStackManagerInstanceObservable
            .getObservable()
            .subscribe({ sipStackManager ->
                initLdapApi(sipStackManager)
            }, {
                throw RuntimeException(it)
            })
        // Only the filter toggles are observed, so onSettingsChanged is called for changes to them
        // alone.
        settings.attachWeakObserver(this, mObservedSettings)


        // Scanned by onSettingsChanged to see whether any field filter is still enabled, and
        // returned as-is by getLdapFilterList.
        listOfLdapFilters = arrayListOf(ESetting.LdapFilterFirstName,
                                        ESetting.LdapFilterLastName,
                                        ESetting.LdapFilterSoftphone,
                                        ESetting.LdapFilterJobTitle,
                                        ESetting.LdapFilterDepartment,
                                        ESetting.LdapFilterCity,
                                        ESetting.LdapFilterWorkPhone,
                                        ESetting.LdapFilterOfficePhone,
                                        ESetting.LdapFilterHomePhone,
                                        ESetting.LdapFilterMobilePhone,
                                        ESetting.LdapFilterEmail,
                                        ESetting.LdapFilterJabber)
    }



    /**
     * The order matters: the handle must exist before connect uses it, and the handler is added
     * before connecting so the first state change is not missed.
     */
    private fun initLdapApi(sipStackManager: SipStackManager) {
        mApi = SipLdapApi.get(sipStackManager.sipPhone)
        mLdapHandle = mApi.CreateClient()
        mApi.addHandler(mHandlerSipLdapHandler)
        // the directory is reached once the stack is there, when it is switched on
        if (isLdapFullEnabled) connect()

        //clears cached results when the network is lost
        networkDisposable = networkStateReceiver.networkEventFlowable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = {
                    CrashInDebug.with(TAG, "networkDisposable error", it)
                },
                onComplete = { Log.w(TAG, "networkDisposable complete") },
                onNext = { networkEvent ->
                    if (!networkEvent.hasNetwork) {
                        clearAllCollections()
                    }
                })
    }

    //Main task functions for Ldap process

    fun disconnect() {
        // Observers are notified right after the disconnect request, so they refresh and the
        // loading flag goes false without waiting for a state callback.
        mApi.Disconnect(mLdapHandle)
        fireOnDirectoryListUpdated()
    }

    fun connect() {
        // Server, credentials and the attribute map are pushed before Connect so the client uses
        // the current settings. If the server is empty, applyDataSettings records a connection
        // error and applies nothing.
        applyDataSettings()
        mApi.Connect(mLdapHandle)
    }

    //cleans up on exit
    fun destroy() {
        // Disconnects while the handler is still attached, then detaches it and stops watching the
        // network.
        disconnect()
        mApi.removeHandler(mHandlerSipLdapHandler)
        networkDisposable?.dispose()
    }

    /**
     * Empties the cache and notifies observers, which also sets isSearchProcess to false.
     */
    fun clearAllCollections() {
        mDirectorySearchData.clear()
        fireOnDirectoryListUpdated()
    }


    /**
     * Maps the last recorded error to a string resource. NoError and LdapNoResults share the "no
     * results" text, so an empty list with no error reads the same as an empty search.
     */
    fun getErrorDataString(): Int =
     when (mCurrentErrorType) {
            LdapErrorType.LdapConnectionError -> R.string.tLdapConnectionError
            LdapErrorType.LdapSearchError -> R.string.tLdapSearchError
            LdapErrorType.LdapNoResults -> R.string.tNoResults
            LdapErrorType.NoError -> R.string.tNoResults
        }

    private fun applyDataSettings() {
        val cs = Ldap.LdapClientSettings()
        // An empty server aborts before any setting reaches the API.
        var server = settings.getStr(ESetting.LdapServer)
        if (TextUtils.isEmpty(server)) {
            Log.e(TAG, "Bad ldap server setting")
            mCurrentErrorType = LdapErrorType.LdapConnectionError
            return
        }

        // An unrecognised encryption string falls back to None.
        var encryption = when (settings.getStr(ESetting.LdapEncryption)) {
            "none" -> Ldap.LdapEncryption.None
            "ldaps" -> Ldap.LdapEncryption.Ldaps
            "starttls" -> Ldap.LdapEncryption.Starttls
            else -> Ldap.LdapEncryption.None
        }

        // An unrecognised certificate strategy falls back to Hard.
        val certStrategy = when (settings.getStr(ESetting.LdapCertStrategy)) {
            "never" -> Ldap.LdapCertStrategy.Never
            "hard" -> Ldap.LdapCertStrategy.Hard
            "allow" -> Ldap.LdapCertStrategy.Allow
            "demand" -> Ldap.LdapCertStrategy.Demand
            else -> Ldap.LdapCertStrategy.Hard
        }

        // The separate SSL flag only upgrades None to Ldaps. A Starttls choice is left unchanged.
        if (encryption == Ldap.LdapEncryption.None && settings.getBool(ESetting.LdapUseSSL)) {
            encryption = Ldap.LdapEncryption.Ldaps
        }

        if (server.startsWith("ldap://")) {
            server = server.substring(7)
        } else if (server.startsWith("ldaps://")) {
            server = server.substring(8)
        }

        val serverUrl = if (encryption == Ldap.LdapEncryption.Ldaps) "ldaps://" + server else "ldap://" + server
        val userName = settings.getStr(ESetting.LdapUserName)
        val password = settings.getStr(ESetting.LdapPassword)

        cs.userName = userName
        cs.password = password
        cs.serverUrl = serverUrl
        cs.encryption = encryption
        cs.certStrategy = certStrategy
        cs.connectionTimeout = 15

        mApi.ApplySettings(mLdapHandle, cs)

        // Each field holds the attribute name, taken from settings, that fills the matching result
        // field. The same names serve as the attributes in search clauses. Whitespace and control
        // characters (any char up to ' ') are trimmed from both ends.
        val map = Ldap.LdapDataMap()
        map.displayName = settings.getStr(ESetting.DisplayName).trim { it <= ' ' }
        map.firstName = settings.getStr(ESetting.FirstName).trim { it <= ' ' }
        map.lastName = settings.getStr(ESetting.LastName).trim { it <= ' ' }
        map.mobilePhone = settings.getStr(ESetting.MobilePhone).trim { it <= ' ' }

        map.officePhone = settings.getStr(ESetting.OfficePhone).trim { it <= ' ' }
        map.email = settings.getStr(ESetting.Email).trim { it <= ' ' }
        map.workPhone = settings.getStr(ESetting.WorkPhone).trim { it <= ' ' }
        map.homePhone = settings.getStr(ESetting.HomePhone).trim { it <= ' ' }
        map.softphone = settings.getStr(ESetting.Softphone).trim { it <= ' ' }
        map.department = settings.getStr(ESetting.Department).trim { it <= ' ' }
        map.jabber = settings.getStr(ESetting.Jabber).trim { it <= ' ' }
        map.jobTitle = settings.getStr(ESetting.JobTitle).trim { it <= ' ' }
        map.city = settings.getStr(ESetting.City).trim { it <= ' ' }

        mApi.SetDataMap(mLdapHandle, map)
    }


    /**
     * Looks up a cached contact by phone number, optionally confirmed by display name. The number
     * is compared, as given, against the sanitized form of five phone fields. The when takes the
     * first matching branch, so a contact is added at most once even if several fields match.
     */
    fun getContact(number: String?, displayName: String?): LdapContactDataObject? {
        val contactsForNumber: MutableList<LdapContactDataObject> = mutableListOf()
        //search for numbers fields
        mDirectorySearchData.forEach { contact ->
            when (number) {
                Validator.getSanitizedPhoneNumber(contact.softphone),
                Validator.getSanitizedPhoneNumber(contact.mobile),
                Validator.getSanitizedPhoneNumber(contact.homePhoneNumber),
                Validator.getSanitizedPhoneNumber(contact.businessPhoneNumber),
                Validator.getSanitizedPhoneNumber(contact.officePhoneNumber)
                -> contactsForNumber.add(contact)
            }
        }

        contactsForNumber.forEach {
            //first name then last name, falling back to the nickname when both are empty
            val contactDisplayName = "${it.firstName} ${it.lastName}".trim { c -> c <= ' ' }
                .let { displayName -> if (TextUtils.isEmpty(displayName)) it.nickName else displayName }
            // A null or empty displayName accepts the first number match. Otherwise the names must
            // be equal ignoring case.
            if (TextUtils.isEmpty(displayName) || displayName.equals(contactDisplayName, ignoreCase = true)) return it
        }

        return null
    }


    /**
     * Returns the first cached contact whose nickName equals key ignoring case. With Kotlin's
     * nullable equals, a null key matches a contact whose nickName is null.
     */
    fun getContact(key: String?): LdapContactDataObject? { //search for nickname
        Log.d(TAG, "getLdapContactByKey $key")
        mDirectorySearchData.forEach {
            if (it.nickName.equals(key, true)) return it
        }
        return null
    }



    /**
     * Returns the cache object itself, not a snapshot.
     */
    fun getLdapList(): List<LdapContactDataObject> = mDirectorySearchData


    /**
     * Returns the internal mutable list itself, so changes made by the caller affect
     * onSettingsChanged.
     */
    fun getLdapFilterList(): ArrayList<ESetting> = listOfLdapFilters



    //Ldap module Observer

    fun attachWeakObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    fun detachObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.detachObserver(observer)
    }

    private fun notifyObserver(notification: INotificationAction<ILdapModuleObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    /**
     * Every path that changes or refreshes the cache ends here, so this is also what turns the
     * loading flag off.
     */
    private fun fireOnDirectoryListUpdated() {
        // the observers take the new list first, so whoever reads it on the search's end sees it
        notifyObserver { observer -> observer.fireOnDirectoryListUpdated() }
        isSearchProcess.onNext(false)
    }



    /**
     * Lets callers drive the loading flag directly, for example around local filtering.
     */
    fun setDataLoading(value: Boolean) {
        isSearchProcess.onNext(value)
    }

    /**
     * Builds an LDAP filter from the enabled fields and sends it. The results arrive later in the
     * handler's onLdapData or onError.
     */
    fun startQueryToServer(searchString: String) {
        // An empty query never reaches the server: it clears the cache, which also reports loading
        // as finished.
        if (searchString.isEmpty()) {
            clearAllCollections()
            return
        }

        Log.d(TAG, "setDirectorySearchString $searchString")
         // Loading is switched on before the request. It goes off only when onLdapData, onError or
         // a clear calls fireOnDirectoryListUpdated.
         isSearchProcess.onNext(true)
        lastSearchedQuery = searchString //store search filter

        val rootDN = settings.getStr(ESetting.LdapRootDN)
        var searchBaseDN = settings.getStr(ESetting.LdapSearchBaseDN)
        // Outer parentheses are removed so the base filter can be re-wrapped below. If it ends up
        // empty, the objectClass=* default matches any entry.
        searchBaseDN = removeParenthesesIfExists(searchBaseDN)
        if (TextUtils.isEmpty(searchBaseDN)) {
            val defaultDN = "objectClass=*"
            Log.d(TAG, "searchBaseDN is not set, defaulting to $defaultDN")
            searchBaseDN = defaultDN
        }

        val searchScopeInt = settings.getInt(ESetting.LdapSearchScope)
        Log.d(TAG, "scope setting is $searchScopeInt")
        // Only the values 0 to 3 are accepted. Any other stored scope throws, and the exception
        // propagates to the caller, including onStateChanged during an automatic search.
        val searchScope = when (searchScopeInt) {
            0 -> Ldap.LdapSearchScope.Base
            1 -> Ldap.LdapSearchScope.OneLevel
            2 -> Ldap.LdapSearchScope.SubTree
            3 -> Ldap.LdapSearchScope.Children
            else -> throw IllegalArgumentException("LdapSearchScope invalid = $searchScopeInt")
        }

        var searchPattern: String = ""

        // Transform search string in form <firstname> <lastname> to <lastname>* <firstname>
        var addSearchFirstNameFirst = false
        var searchStringSwapFirstName = ""
        // Splits at the first space: "Mary Ann Lee" gives first name "Mary" and swapped string
        // "Ann Lee* Mary", which becomes an extra display-name clause ending in "*)".
        if (searchString.contains(" ")) {
            addSearchFirstNameFirst = true
            val firstName = searchString.substring(0, searchString.indexOf(" "))
            searchStringSwapFirstName = searchString.substring(searchString.indexOf(" ") + 1)
            searchStringSwapFirstName += "* " + firstName
        }

        // Reset here so the count reflects only this query's clauses.
        mTotalFilters = 0

        // The display-name toggle is read here on every query even though it is not an observed
        // setting.
        searchPattern += addLdapFilterIfEnabled(LdapFilterDisplayName, DisplayName, searchString)
        if (addSearchFirstNameFirst)
            searchPattern += addLdapFilterIfEnabled(LdapFilterDisplayName, DisplayName, searchStringSwapFirstName)

        searchPattern += addLdapFilterIfEnabled(LdapFilterFirstName, FirstName, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterLastName, LastName, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterSoftphone, Softphone, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterJobTitle, JobTitle, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterDepartment, Department, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterCity, City, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterWorkPhone, WorkPhone, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterOfficePhone, OfficePhone, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterHomePhone, HomePhone, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterMobilePhone, MobilePhone, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterEmail, Email, searchString)
        searchPattern += addLdapFilterIfEnabled(LdapFilterJabber, Jabber, searchString)

        // A base DN containing "&" is treated as a ready-made and-expression, and the or-group is
        // appended inside it. With base "objectClass=person" and clauses "(a=jo*)(b=jo*)", the
        // result is "(&(objectClass=person)(|(a=jo*)(b=jo*)))".
        if (!TextUtils.isEmpty(searchBaseDN)) {
            if (searchBaseDN.contains("&"))
                searchPattern = "($searchBaseDN(|$searchPattern))"
            else
                searchPattern = "(&($searchBaseDN)(|$searchPattern))"
        } else if (mTotalFilters > 1) {
            searchPattern = "($searchPattern)"
        }
        Log.d(TAG, "searchPattern: $searchPattern")

        val searchTimeout = 15
        val maxEntries = 0
        val isPagingRequested = false

        // Sent with rootDN as the search base. This call returns before any results come back.
        mApi.Search(mLdapHandle, searchPattern, rootDN, searchScope, searchTimeout, maxEntries, isPagingRequested)
    }



    //helper functions

    private fun addLdapFilterIfEnabled(ldapFilter: ESetting, ldapFilterValue: ESetting, needle: String): String
    {
        // Returns one clause "(attr=needle*)", or "(attr=needle)" if the needle holds "*", where
        // attr is the attribute name stored in ldapFilterValue. It returns "" when the toggle is
        // off or no attribute name is set. For example, "jo" gives "(attr=jo*)".
        var suffixMatch = "*)" //default match value is a fuzzy matcher
        if (needle.contains(WILD_CARD))
            suffixMatch = ")"

        if (!settings.getBool(ldapFilter)) return ""
        if (TextUtils.isEmpty(settings.getStr(ldapFilterValue))) return ""

        // escape filter special characters, keeping '*' usable as a wildcard
        val escapedNeedle = needle.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("\u0000", "\\00")

        // Counts only the clauses actually returned, not those skipped.
        ++mTotalFilters
        return "(" + settings.getStr(ldapFilterValue) + "=" + escapedNeedle + suffixMatch
    }


    /**
     * The regex must match the whole string, so only a value that starts with "(" and ends with
     * ")" and has at least one character between them is unwrapped. "(objectClass=person)" becomes
     * "objectClass=person", while "()" is left unchanged.
     */
    private fun removeParenthesesIfExists(str: String): String {
        var str = str
        val regex = "\\(.+\\)" // matches ( at beginning and ) at end
        if (str.matches(regex.toRegex())) {
            str = str.substring(1, str.length - 1)
        }
        return str
    }

    /**
     * Returns the last non-empty query sent, or "" after the filters were all disabled or before
     * any query was sent.
     */
    fun lastSearchedQuery(): String {
        return lastSearchedQuery
    }



    //Settings

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        // Acts only while LDAP is fully enabled. If none of the twelve field toggles remains on,
        // the stored query and cached results are dropped and observers are notified.
        if (isLdapFullEnabled) {
            val filterEnabled = listOfLdapFilters.map {
                settings.getBool(it)
            }.filter {
                it
            }

            if (filterEnabled.isEmpty()) {
                lastSearchedQuery = ""
                clearAllCollections()
            }
        }
    }

    /**
     * True only when both the feature flag and the user's LDAP switch are on. connect in
     * initLdapApi and onSettingsChanged both depend on it.
     */
    val isLdapFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled)



    //filters contacts down from cached results
    fun filteredCachedData(searchString: String): List<LdapContactDataObject> {
        // An empty search returns the live cache itself, unfiltered.
        if (searchString.isEmpty()) {
            return mDirectorySearchData
        }

        val filtered: MutableList<LdapContactDataObject> = mutableListOf()
        // Keeps cache order. Each entry is tested against every enabled field with a
        // case-insensitive prefix match. The when stops at the first hit, so an entry is added at
        // most once. For example, "an" keeps a contact whose first name is "Anna" when the
        // first-name toggle is on. Display name is not checked here.
        mDirectorySearchData.forEach {
            when {
                settings.getBool(ESetting.LdapFilterFirstName) && it.firstName.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterLastName) && it.lastName.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterSoftphone) && it.softphone.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterJobTitle) && it.jobTitle.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterDepartment) && it.department.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterCity) && it.city.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterWorkPhone) && it.businessPhoneNumber.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterOfficePhone) && it.officePhoneNumber.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterHomePhone) && it.homePhoneNumber.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterMobilePhone) && it.mobile.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterEmail) && it.emailAddress.startsWith(searchString, true) -> filtered.add(it)
                settings.getBool(ESetting.LdapFilterJabber) && it.jabber.startsWith(searchString, true) -> filtered.add(it)
            }
        }
        return filtered
    }
}
