/*
 * Keeps a Genband friend list and a directory search list for the SIP account. It fills them from
 * SipGenbandSopiApi events, from the local buddy list and from SIP presence updates. The accounts
 * state observer runs the SOPI client lifecycle: a Created SIP channel builds the client,
 * Registered attaches the handler and subscribes, Unregistered clears the lists, and Deleted
 * unsubscribes and clears. An address book update replaces mFriendsList, starts presence
 * subscriptions for the friends, then merges SIP buddies back in on a computation thread.
 * Listeners hear of changes through IObserver callbacks and friendListUpdatedObservable, and
 * destroy() releases the SOPI client, the Rx subscriptions and the buddy and presence observers.
 */
package com.lanvino.common.controller.contacts.genband

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.FriendDataObject.ContactType
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sdkwrapper.PresenceWatcherSubsClient
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipGenbandSopiApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.SipPresenceCfgApi
import com.counterpath.sdk.handler.SipGenbandSopiHandler
import com.counterpath.sdk.pb.Genbandsopi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Log tag shared by every Log and CrashInDebug call in this file.
 */
private const val TAG = "GenbandContactModule"

/**
 * The init block registers with accounts, buddies, presence and network during construction, so
 * the instance reacts to events as soon as it exists; buddyRequests is only handed to the presence
 * watcher client and is not stored.
 */
class GenbandContactModule constructor(
        private val context: Context, private val accounts: IAccounts,
        private val sipBuddyPresenceController: SipBuddyPresenceController,
        private val networkStateReceiver: NetworkStateReceiver,
        private val buddies: Buddies,
        private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder,
        private val sipStackManager: SipStackManager,
        buddyRequests: BuddyRequests) {

    /**
     * Tracks the directory search. It becomes InProgress when setDirectorySearchString gets text,
     * Finished when a search result or an error arrives or the text is emptied, and stays
     * Uninitialised before any search.
     */
    private enum class SearchingStatusProcess {
        Uninitialised,
        InProgress,
        Finished
    }

    /**
     * Becomes true the first time addFriendSubscription sees a non-blank presence list URI, and
     * stays true for the rest of this instance's life.
     */
    private var PRESENCE_LIST_ENABLED = false
    private var deleteAddressBookDisposable: Disposable? = null
    private var modifyAddressBookDisposable: Disposable? = null
    private var networkDisposable : Disposable? = null
    /**
     * Kept so each new merge request disposes the previous one before starting its own.
     */
    private var updateFriendsWithSipBuddiesDisposable: Disposable? = null
    private var directoryStatusProcess = SearchingStatusProcess.Uninitialised
    /**
     * Serialized so onNext can be called from different threads, such as the computation thread of
     * the buddy merge, without overlapping emissions.
     */
    private var friendListUpdatedSubject: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()
    /**
     * Holds the results of the last directory search, sorted by display name. It is emptied when
     * the search text is cleared, the network is lost or the account unregisters or is deleted.
     */
    private var mDirectoryList: MutableList<FriendDataObject> = ArrayList()
    private val mObservers = SyncObservableDelegate<GenbandContactModule.IObserver>()
    /**
     * Set by setupConfigurationSopiApi and set to null by destroy(); isSopiDetach treats null as
     * detached.
     */
    internal var mSopiApi: SipGenbandSopiApi? = null
    /**
     * Client handle returned by createClient and passed to every later SOPI call; destroy() sets
     * it to -1.
     */
    internal var mSopiHandle: Int = 0
    /**
     * Copy-on-write, so readers can iterate it while the SDK handler and the merge task replace
     * entries. It holds ePab address book entries plus entries built from SIP buddies.
     */
    internal val mFriendsList = CopyOnWriteArrayList<FriendDataObject>()
    private val mPresenceCtrlObserver = object : SipBuddyPresenceController.IObserver{
        // Drops events with an empty username. It then compares the key against each friend's
        // softphoneNumber parsed as a key, and only friends flagged to listen for presence take
        // the new value. Each match fires both a presence notification and a list notification.
        override fun onRemoteSipEndPresenceChanged(key: SipChatParticipantKey, presence: BuddyPresence) {
            if (key.username.isEmpty()) return
            for (dataObject in mFriendsList) {
                if (key == SipChatParticipantKey.tryCreateFromString(dataObject.softphoneNumber) && dataObject.isSubscribeToListenPresenceChanges) {
                    dataObject.presence = presence
                    this@GenbandContactModule.fireOnFriendPresenceChanged(dataObject)
                    this@GenbandContactModule.fireOnFriendListUpdated()
                }
            }
        }
    }
    private val accountsStateObserver: IAccountsStateObserver = object : IAccountsStateObserver{
        override fun onStateChanged(account: Account, state: ERegistrationState) {}
        // Handles only SIP-channel transitions of SIP accounts. The SDK account is read from the
        // channel data and cast without a null check, so it must be present whenever this fires.
        override fun onChannelStateChanged(account: Account, regChannelId: AbstractRegistrationManager.RegistrationChannelId, newState: IRegistrationChannelState) {
            if (account.type == EAccountType.Sip) {
                if (regChannelId.channel == ERegistrationChannel.Sip) {
                    val sdkSipAccount: SipAccount = account.getChannelData(ERegistrationChannel.Sip)?.get(ERegistrationChannelData.SdkAccount) as SipAccount
                    val sipRegistrationState = newState as ESipRegistrationState
                    // Created only configures the client. Registered relies on that earlier setup,
                    // because subsribeSopiApi does nothing while mSopiApi is null.
                    when (sipRegistrationState) {
                        ESipRegistrationState.Created -> setupConfigurationSopiApi(sdkSipAccount, account)
                        ESipRegistrationState.Deleted -> {
                            unSubsribeSopiApi()
                            clearAllCollections()
                        }
                        ESipRegistrationState.Registered -> subsribeSopiApi(sdkSipAccount, account)
                        ESipRegistrationState.Unregistered -> clearAllCollections()
                        else -> {}
                    }
                }
            }
        }
    }
    private val buddiesObserver: Buddies.IObserver = object : Buddies.IObserver{
        // Any buddy list change re-merges SIP buddies into the friend list. Presence reaches
        // friends through mPresenceCtrlObserver instead of here.
        override fun onBuddyListUpdated() {
            this@GenbandContactModule.updateFriendsListWithSipBuddies()
        }
        override  fun onBuddyPresenceChanged(buddy: Buddy) {}
        override fun onBuddyRemoved(buddy: Buddy) {}
    }
    private val sipGenbandSopiHandler: SipGenbandSopiHandler = object : SipGenbandSopiHandler() {
        // Replaces the friend list with the pushed address book. The list is cleared first, a
        // missing event yields no entries, and each entry is converted as ePab. Subscriptions then
        // start, and SIP buddies are merged back asynchronously, so SIP buddy entries are missing
        // from the list until that merge runs.
        override fun onPersonalAddressBookUpdated(sipGenbandSopiApi: SipGenbandSopiApi, personalAddressBookUpdated: Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated): Int {
            Log.i(TAG, "onPersonalAddressBookUpdated ")
            mFriendsList.clear()
            val addressEntries = (personalAddressBookUpdated.addressBookUpdatedEvent?.addressEntriesList ?: emptyList()).map { GenbandContactDataConversion.getDataObject(it, ContactType.ePab) }
            addressEntries.forEach { mFriendsList.add(it) }
            startFriendsSubscriptions(mFriendsList)
            this@GenbandContactModule.updateFriendsListWithSipBuddies()
            return 0
        }

        override fun onGetAuthorizedUsers(sipGenbandSopiApi: SipGenbandSopiApi, getAuthorizedUsers: Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers): Int {
            Log.i(TAG, "onGetAuthorizedUsers ")
            return 0
        }

        override fun onGetBannedUsers(sipGenbandSopiApi: SipGenbandSopiApi, getBannedUsers:Genbandsopi.GenbandSopiEvents.GetBannedUsers): Int {
            return 0
        }

        override fun onGetPoliteBlockedUsers(sipGenbandSopiApi: SipGenbandSopiApi, getPoliteBlockedUsers:Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers): Int {
            Log.i(TAG, "onGetPoliteBlockedUsers ")
            return 0
        }

        override fun onPersonalAddressBookGroupsUpdated(sipGenbandSopiApi: SipGenbandSopiApi, p1:Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated): Int {
            Log.i(TAG, "onPersonalAddressBookGroupsUpdated ")
            return 0
        }

        // Replaces the directory with the hits sorted by display name, marks the search Finished,
        // notifies observers and returns the number of entries kept. For example, hits named
        // Carol, Alice and Bob are stored as Alice, Bob, Carol and 3 is returned.
        override fun onGlobalAddressBookSearchResult(sipGenbandSopiApi: SipGenbandSopiApi, globalAddressBookSearchResult:Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult): Int {
            Log.i(TAG, "onGlobalAddressBookSearchResult ")
            mDirectoryList.clear()
            val directoryData = (globalAddressBookSearchResult.searchGlobalAddressBookResultEvent?.addressBookEntryList ?: emptyList()).map { GenbandContactDataConversion.getDataObject(it, ContactType.eGab) }

            for (directoryDo in directoryData.sortedBy { it.displayName }) {
                mDirectoryList.add(directoryDo)
            }

            directoryStatusProcess = SearchingStatusProcess.Finished
            this@GenbandContactModule.fireOnDirectorySearchListUpdated()
            return mDirectoryList.size
        }

        // An error during a search marks it Finished, so isDirectoryDataLoading turns false and
        // directory observers are told. Errors at other times are only logged.
        override fun onError(sipGenbandSopiApi: SipGenbandSopiApi, p1:Genbandsopi.GenbandSopiEvents.onErrorEvent): Int {
            Log.i(TAG, "onError " + p1.errorText)
            if (directoryStatusProcess == SearchingStatusProcess.InProgress) {
                directoryStatusProcess = SearchingStatusProcess.Finished
                this@GenbandContactModule.fireOnDirectorySearchListUpdated()
            }

            return 0
        }
    }

    /**
     * Stops presence tracking for one address book friend; XMPP friends are skipped. Presence is
     * kept only when the removal is for background mode and a presence list URI is set; otherwise
     * it is cleared. A per-friend SIP unsubscribe is sent only when no presence list URI is set
     * and the softphone number parses as a key.
     */
    internal fun removeFriendSubscription(gContactDo: FriendDataObject, dueToBGMode: Boolean) {
        if (gContactDo.isXmppFriend) {
            return
        }

        val account = this.account
        // Without a presence list URI every friend has its own SIP subscription
        val presenceListUriEmpty = TextUtils.isEmpty(account.getStr(EAccountSetting.GenbandPresenceListUri))
        if (presenceListUriEmpty || !dueToBGMode) {
            gContactDo.presence = null
        }

        val address = gContactDo.softphoneNumber
        // Reset even when no unsubscribe is sent, so the next addFriendSubscription for this
        // friend is not skipped as already subscribed.
        gContactDo.isAlreadySubscribed = false

        val remoteKey = SipChatParticipantKey.tryCreateFromString(address)
        if (presenceListUriEmpty && remoteKey != null) sipBuddyPresenceController.sipUnsubscribe(account, remoteKey)
    }

    /**
     * Synchronized on the module, so two calls cannot interleave their cancel-and-resubscribe
     * passes.
     */
    @Synchronized
    private fun startFriendsSubscriptions(friendList: List<FriendDataObject>) {
        // An empty list leaves the existing SIP subscriptions untouched and sends no notification.
        if (friendList.isEmpty()) return

        // Every current SIP presence subscription is cancelled first. Then only non-XMPP friends
        // that listen for presence and are not marked subscribed get one.
        sipBuddyPresenceController.cancelAllSipSubscriptions()
        for (gContactDo in friendList) {
            if (gContactDo.isXmppFriend) {
                continue
            }
            if (gContactDo.isSubscribeToListenPresenceChanges && !gContactDo.isAlreadySubscribed) addFriendSubscription(gContactDo)
        }
        fireOnFriendListUpdated()
    }

    /**
     * Subscribes one friend to presence and needs a Registered SIP account. Without a presence
     * list, the friend starts Offline and gets its own SIP subscription. With a presence list, a
     * friend with no presence yet is set Offline and marked subscribed with no SIP subscription,
     * while a friend that already has presence falls through to a per-friend subscribe.
     */
    internal fun addFriendSubscription(gContactDo: FriendDataObject) {
        if (gContactDo.isAlreadySubscribed) {
            Log.d(TAG, "Already subscribed - " + gContactDo.displayName)
            return
        }

        val account = this.account
        if (account.state != ERegistrationState.Registered) {
            Log.w(TAG, "addFriendSubscription - account not registered")
            return
        }

        val listUri = account.getStr(EAccountSetting.GenbandPresenceListUri)

        // A null, empty or whitespace-only URI counts as disabled. The trim drops every character
        // up to and including space, so " \t " becomes empty.
        val presenceListDisabled = listUri?.trim { it <= ' ' }?.isEmpty() ?: true
        if(!presenceListDisabled) PRESENCE_LIST_ENABLED = true
        if (gContactDo.isSubscribeToListenPresenceChanges && !gContactDo.isAlreadySubscribed) {
            try {
                if (!PRESENCE_LIST_ENABLED || gContactDo.presence == null) {
                    gContactDo.presence = BuddyPresence(EPresenceStatus.Offline, "")
                    // Presence comes through the presence list, no per-friend subscription needed
                    if (!presenceListDisabled) {
                        gContactDo.isAlreadySubscribed = true
                        return
                    }
                }
                val key = SipChatParticipantKey.tryCreateFromString(gContactDo.softphoneNumber)
                // A number that does not parse as a key, or a refused subscribe, leaves the friend
                // unsubscribed with no presence, so the next startFriendsSubscriptions pass tries
                // it again.
                if (key == null || !sipBuddyPresenceController.sipSubscribe(account, key)) {
                    gContactDo.presence = null
                    gContactDo.isAlreadySubscribed = false
                } else gContactDo.isAlreadySubscribed = true
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }
        }
    }

    /**
     * Online returns, in list order, only friends whose presence is online; a friend with no
     * presence counts as offline. Any other availability returns every friend sorted by display
     * name. Both branches build new lists.
     */
    fun getFriendList(buddyAvailability: BuddyAvailability): List<FriendDataObject> {
        if(buddyAvailability == BuddyAvailability.Online)
            return mFriendsList.filter { it.presence?.isStatusOnline ?: false }
        else
            return mFriendsList.sortedBy { it.displayName }
    }

    /**
     * Looked up on each access; the !! throws when no SIP account exists, so every method that
     * reads it needs one to be configured.
     */
    val account: Account
        get() = accounts.getAccount(AccountsFilter.SIP)!!

    private var mPresenceWatcherSubs: PresenceWatcherSubsClient? = null

    /**
     * Registers the observers at construction. destroy() detaches the buddies and presence
     * observers but not the accounts state observer.
     */
    init {
        accounts.attachStateObserver(accountsStateObserver)
        mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(sipStackManager, accounts, buddyRequests)

        mDirectoryList = ArrayList()

        buddies.observable.attachWeakObserver(buddiesObserver)

        sipBuddyPresenceController.observable.attachWeakObserver(mPresenceCtrlObserver)

        // Network events are received on an io thread and handled on the main thread. Losing the
        // network empties both lists and notifies friend and directory observers; events that
        // report a network do nothing here.
        networkDisposable = networkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {CrashInDebug.with(TAG, it)},
                onComplete = {},
                onNext = {
                if(!it.hasNetwork){
                        clearAllCollections()
                        fireOnDirectorySearchListUpdated()
                    }}
            )
    }

    /**
     * Removes the handler only if it is attached, then unsubscribes the current handle. With no
     * api, both steps are skipped.
     */
    fun unSubsribeSopiApi() {
        if (mSopiApi != null && mSopiApi?.handlers?.contains(sipGenbandSopiHandler) == true) mSopiApi?.removeHandler(sipGenbandSopiHandler)
        mSopiApi?.unsubscribe(mSopiHandle)
    }

    /**
     * Does nothing unless setupConfigurationSopiApi has run. The handler is added only when
     * missing, so repeated Registered transitions do not add it twice. The subscribe and the
     * presence model change happen only when the personal address book setting is on.
     */
    fun subsribeSopiApi(sdkSipAccount: SipAccount, account: Account) {
        if (mSopiApi != null) {
            if (mSopiApi?.handlers?.contains(sipGenbandSopiHandler) == false) mSopiApi?.addHandler(sipGenbandSopiHandler)
            if (account.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook)) {
                mSopiApi?.subscribe(mSopiHandle, sdkSipAccount.handle())

                val sipPresenceCfgApi = SipPresenceCfgApi.get(sipStackManager.sipPhone as SipPhone?)
                sipPresenceCfgApi?.setSipPresenceModel(1)
            }
        }
    }

    /**
     * Builds the SOPI client for the account. The api is taken from the SIP phone and bound to the
     * SDK account handle, and the username is joined as user@domain, so UserName "u" and Domain
     * "d" give "u@d". The returned handle goes into mSopiHandle for every later call.
     */
    fun setupConfigurationSopiApi(sipAccount: SipAccount, account: Account) {
        this.mSopiApi = SipGenbandSopiApi.get(sipStackManager.sipPhone as SipPhone?)
        this.mSopiApi?.setSubscriptionHandler(sipAccount.handle())

        val clientSettings = Genbandsopi.GenbandSopiClientSettings()
        clientSettings.setUsername(account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain))
        clientSettings.setPassword(account.getStr(EAccountSetting.Password))
        // Only this brand sends the app-wide HTTP user agent.
        if (Utils.Build.getBrandName(context) == "GENBAND-BTSpain") {
            clientSettings.setUserAgent(Settings.get(context).getStr(ESetting.HttpUserAgent))
        }

        clientSettings.setServerUrl(account.getStr(EAccountSetting.GenbandAccSopiServer))
        clientSettings.ignoreCertValidation(account.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify))
        // The !! throws if the SIP phone yielded no api.
        mSopiHandle = mSopiApi!!.createClient(clientSettings)
    }

    /**
     * Rebuilds the SIP-buddy part of the friend list on a computation thread and disposes any
     * earlier pending run first. Only while the account is Registered, it removes all SIP friends
     * and adds one entry per current buddy using the current name formatter, then notifies.
     * Address book entries are left as they are.
     */
    fun updateFriendsListWithSipBuddies() {
        updateFriendsWithSipBuddiesDisposable?.dispose()
        updateFriendsWithSipBuddiesDisposable = Completable.fromRunnable{
            if(account.state == ERegistrationState.Registered){
                mFriendsList.removeAll { it.isSipFriend }
                val formatter = xmppBuddyNameFormatterHolder.current
                mFriendsList.addAll(buddies.allBuddies.map { GenbandContactDataConversion.getDataObject(it, formatter) })
                fireOnFriendListUpdated()
            }
        }
            .subscribeOn(Schedulers.computation())
            .subscribe({}, {e -> e.stackTrace})
    }

    /**
     * Linear search of the friend list by uniqueIdentifier that returns the first match; an empty
     * key returns null without scanning.
     */
    fun getBasicFriend(friendKey: String): FriendDataObject? {
        if (TextUtils.isEmpty(friendKey)) return null
        for (gContactDo in mFriendsList) {
            if (gContactDo.uniqueIdentifier == friendKey) {
                return gContactDo
            }
        }
        return null
    }

    /**
     * Same lookup as getBasicFriend, but over the current directory search results.
     */
    fun getDirectoryFriend(friendKey: String): FriendDataObject? {
        if (TextUtils.isEmpty(friendKey)) return null
        for (gContactDo in mDirectoryList) {
            if (gContactDo.uniqueIdentifier == friendKey) {
                return gContactDo
            }
        }
        return null
    }

    /**
     * A friend wins over a directory entry with the same key. A null or empty key returns early,
     * which also guards the !! below.
     */
    fun fetchFriendByFriendKey(friendKey: String?): FriendDataObject? {
        if (TextUtils.isEmpty(friendKey)) return null
        var friend = getBasicFriend(friendKey!!)
        if (friend == null) friend = getDirectoryFriend(friendKey)
        return friend
    }

    /**
     * Exact, case-sensitive match on softphoneNumber; the first matching friend wins.
     */
    fun getFriendContactByPrimaryAddress(primaryAddress: String): FriendDataObject? {
        if (TextUtils.isEmpty(primaryAddress)) return null
        return mFriendsList.firstOrNull { it.softphoneNumber == primaryAddress }
    }

    /**
     * -1 is the handle destroy() leaves behind. A null api means setup has not run yet or
     * destroy() has run.
     */
    private fun isSopiDetach(): Boolean {
        return mSopiHandle == -1 || mSopiApi ==null
    }

    /**
     * Deletes by nickName on a computation thread. If the SDK call throws, the full address book
     * is requested again; only the latest delete's disposable is kept.
     */
    @Synchronized
    fun deleteAddrBookEntry(friendDataObject: FriendDataObject) {
        if (isSopiDetach()) return
        deleteAddressBookDisposable =
            Completable.fromRunnable{
                try {
                    Log.d(TAG, "deleteAddrBookEntry " + friendDataObject.nickName)
                    mSopiApi?.deleteAddressBookEntry(mSopiHandle, friendDataObject.nickName)
                } catch (e: Exception) {
                    CrashInDebug.with(TAG, "deleteAddrBookEntry error: ", e)
                    mSopiApi?.requestAddressBook(mSopiHandle)
                }
            }.subscribeOn(Schedulers.computation())
            .subscribe()

    }

    /**
     * Unlike delete and modify, this runs on the calling thread. When ShowUriDomain is on and the
     * number has no "@", the account domain is appended, so "1234" with domain "d" becomes
     * "1234@d". The passed object is changed in place and set to ePab before conversion.
     */
    @Synchronized
    fun addAddressBookEntry(gContactDo: FriendDataObject) {
        try {
            if (isSopiDetach()) return
            if (Settings.get(context).getBool(ESetting.ShowUriDomain) && !gContactDo.softphoneNumber.contains("@")) {
                gContactDo.softphoneNumber = gContactDo.softphoneNumber + "@" + account.getStr(EAccountSetting.Domain)
            }
            gContactDo.type = ContactType.ePab
            val addressBookEntry = GenbandContactDataConversion.getAddressBookEntry(gContactDo)
            mSopiApi?.addAddressBookEntry(mSopiHandle, addressBookEntry)
        } catch (e: Exception) {
            CrashInDebug.with(TAG, "addAddrBookEntry error:", e)
            mSopiApi?.requestAddressBook(mSopiHandle)
        }
    }

    /**
     * Needs an attached client and a non-empty nickName, which is passed to the SDK to identify
     * the entry being replaced; otherwise only an error is logged. The update runs on a
     * computation thread and falls back to re-requesting the address book if it throws.
     */
    @Synchronized
    fun modifyAddrBookEntry(friendDataObject: FriendDataObject) {
        if (!isSopiDetach() && friendDataObject.nickName?.isNotEmpty() == true) {
            modifyAddressBookDisposable =
                Completable.fromRunnable {
                    try {
                        Log.d(TAG, "modifyAddrBookEntry " + friendDataObject.nickName)
                        val addressBookEntry = GenbandContactDataConversion.getAddressBookEntry(friendDataObject)
                        mSopiApi?.updateAddressBookEntry(mSopiHandle, friendDataObject.nickName, addressBookEntry)
                    } catch (e: Exception) {
                        CrashInDebug.with(TAG, "modifyAddrBookEntry error: ", e)
                        mSopiApi?.requestAddressBook(mSopiHandle)
                    }
                }
                    .subscribeOn(Schedulers.computation())
                    .subscribe()
        } else {
            Log.e(TAG, "modifyAddrBookEntry error, no genband account")
        }
    }

    /**
     * Returns the live list, so a caller holding it sees later searches replace its contents.
     */
    fun getGenbandDirectoryList(): List<FriendDataObject> {
        return mDirectoryList
    }


    fun isDirectoryDataLoading(): Boolean {
        return (directoryStatusProcess == SearchingStatusProcess.InProgress)
    }

    /**
     * Empty text ends any search and clears the results at once. Other text starts a server search
     * whose outcome arrives in onGlobalAddressBookSearchResult or onError.
     */
    fun setDirectorySearchString(searchText: String) {
        if (TextUtils.isEmpty(searchText)) {
            directoryStatusProcess = SearchingStatusProcess.Finished
            clearDirectoryCollection()
            return
        } else {
            directoryStatusProcess = SearchingStatusProcess.InProgress
            mSopiApi?.searchGlobalDirectory(mSopiHandle, searchText, 100)
        }
    }

    /**
     * Notifies only friend observers; a caller that also needs directory observers told fires that
     * itself, as the network handler does.
     */
    private fun clearAllCollections() {
        mDirectoryList.clear()
        mFriendsList.clear()
        fireOnFriendListUpdated()
    }

    fun clearDirectoryCollection() {
        mDirectoryList.clear()
        fireOnDirectorySearchListUpdated()
    }

    fun alreadyBasicFriendWithKey(contactKey: String): Boolean {
        return getBasicFriend(contactKey) != null
    }

    /**
     * Case-insensitive nickname match; a friend whose nickName is null never matches.
     */
    fun alreadyBasicFriendWithNickname(friendName: String): Boolean {
        return mFriendsList.any { it.nickName.equals(friendName, ignoreCase = true) }
    }

    /**
     * Emits a GenericSignal on every fireOnFriendListUpdated, alongside the IObserver callback.
     * Being a PublishSubject, it gives late subscribers no earlier signals.
     */
    val friendListUpdatedObservable: Observable<GenericSignal>
        get() = friendListUpdatedSubject

    private fun fireOnDirectorySearchListUpdated() {
        mObservers.notifyObservers { observer -> observer.onDirectoryContactListUpdated() }
    }

    /**
     * Every friend list change goes through here, so IObserver listeners and Rx subscribers are
     * told together.
     */
    private fun fireOnFriendListUpdated() {
        mObservers.notifyObservers { observer -> observer.onFriendListUpdated() }
        friendListUpdatedSubject.onNext(GenericSignal)
    }

    private fun fireOnFriendPresenceChanged(gContactDo: FriendDataObject) {
        mObservers.notifyObservers { observer -> observer.onFriendPresenceChanged(gContactDo) }
    }

    val observable: IObservable<GenbandContactModule.IObserver>
        get() = mObservers

    /**
     * Destroys the SOPI client and marks the module detached, so isSopiDetach turns true and later
     * address book calls return early. It then disposes the pending Rx work and detaches the buddy
     * and presence observers.
     */
    fun destroy() {
        mSopiApi?.destroy(mSopiHandle)
        mSopiApi = null
        mSopiHandle = -1
        updateFriendsWithSipBuddiesDisposable?.dispose()
        deleteAddressBookDisposable?.dispose()
        modifyAddressBookDisposable?.dispose()
        networkDisposable?.dispose()
        buddies.observable.detachObserver(buddiesObserver)
        sipBuddyPresenceController.observable.detachObserver(mPresenceCtrlObserver)
    }

    /**
     * Registered through observable. onFriendPresenceChanged receives the friend object held in
     * the list, already carrying its new presence.
     */
    interface IObserver {
        fun onFriendListUpdated()
        fun onDirectoryContactListUpdated()
        fun onFriendPresenceChanged(gContactDo: FriendDataObject)
    }
}
