/*
 * Keeps the in-memory list of XMPP roster buddies for every XMPP account, keyed by account
 * identifier plus bare JID. The list is backed by a local database for the current settings owner
 * and kept current from roster, vCard, account, settings and billing events. Construction queues a
 * reload from the database and attaches the observers. Roster update and presence events are
 * applied by separate task classes, which write straight into mXmppBuddyMap and notify through
 * mObservable. Repository work and proxy roster reconciliation run on the shared executor, while
 * calls such as addXmppBuddy or removeBuddy talk to the SDK roster on the caller's thread.
 * onBuddyListUpdated and onBuddyPresenceChanged calls reach localObserver, which forwards them
 * into the Rx processors behind buddiesFlowable.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.contacts.buddy.BuddyRequest.EXmppResponseType
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyLocalDbRepository
import com.lanvino.common.controller.contacts.buddy.repository.XmppBuddyRepository
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.pb.Xmpproster
import com.counterpath.sdk.pb.Xmppvcard

import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * Log tag, internal at top level so the roster observer and task classes in this package use the
 * same one.
 */
internal const val TAG = "XmppBuddies"

// Maps the SDK's canned presence status codes to UI presence states
internal fun getXmppUIPresenceStatusFromSDKCannedStatus(settings: ISettingsReader<ESetting>, status: Int): EPresenceStatus {
    // Several codes share a state: 0 and 1 both give the branded online status, 2 and 3 give Away,
    // 4 and 11 give Busy, and 8 and 15 give Other. Code 13, negative codes and anything above 15
    // fall through to the else branch.
    return when(status) {
        0,
        1 -> EPresenceStatus.getBrandedOnlineStatus(settings)

        2,
        3 -> EPresenceStatus.Away
        4 -> EPresenceStatus.Busy
        5 -> EPresenceStatus.OutToLunch
        6 -> EPresenceStatus.OnVacation
        7 -> EPresenceStatus.OnHoliday
        9 -> EPresenceStatus.OnThePhone
        8,
        15 -> EPresenceStatus.Other
        12 -> EPresenceStatus.AppearOffline
        10 -> EPresenceStatus.DoNotDisturb
        14 -> EPresenceStatus.Offline
        11 -> EPresenceStatus.Busy

        else -> {
            // Unlisted codes are reported through CrashInDebug and then mapped to Unknown.
            CrashInDebug.with(TAG, "Unknown status: $status")
            EPresenceStatus.Unknown
        }
    }
}

// Maps a native presence code plus user activity types to a UI presence state
internal fun getXmppUIPresenceStatusFromJni(settings: ISettingsReader<ESetting>, code: Int, activityType: Int, activityExtendedType: Int): EPresenceStatus {
    // Only code 3 looks at the activity pair. It picks Busy, OnThePhone, OutToLunch, OnVacation or
    // OnHoliday for five exact (general, specific) pairs, and DoNotDisturb for every other pair.
    // The remaining known codes ignore both activity values.
    with( code ) {

        if (this == 0)
            return EPresenceStatus.getBrandedOnlineStatus(settings)
        // Code 9 maps to Unknown without the CrashInDebug report that unlisted codes get at the
        // end.
        if (this == 9)
            return EPresenceStatus.Unknown
        if (this == 2)
            return EPresenceStatus.Away
        if (this == 3)
            if (activityType == 11 && activityExtendedType == 40)
                return EPresenceStatus.Busy
            else if (activityType == 8 && activityExtendedType == 37)
                return EPresenceStatus.OnThePhone
            else if (activityType == 2 && activityExtendedType == 25)
                return EPresenceStatus.OutToLunch
            else if (activityType == 6 && activityExtendedType == 38)
                return EPresenceStatus.OnVacation
            else if (activityType == 6 && activityExtendedType == 48)
                return EPresenceStatus.OnHoliday
            else
                return EPresenceStatus.DoNotDisturb
        if (this == 4)
            return EPresenceStatus.AppearOffline
        if (this == 5)
            return EPresenceStatus.Offline


        CrashInDebug.with(TAG, "Unknown code: $this")
        return EPresenceStatus.Unknown
    }
}

/**
 * Ranks presence states when several resources of one buddy are merged in
 * convertXmppRosterResourceItemsToPresence, and the higher number wins. AppearOffline (1000) beats
 * DoNotDisturb (900), OnThePhone (700), the Busy group (300), Available (100) and the Away group
 * (50). Unlisted states such as Unknown score 0, which still beats Offline at -100.
 */
internal fun getAggregationPriority(presence: EPresenceStatus): Int {
    return when(presence) {
        EPresenceStatus.Available,
        EPresenceStatus.Connected -> 100
        EPresenceStatus.Away,
        EPresenceStatus.Idle,
        EPresenceStatus.OutToLunch -> 50
        EPresenceStatus.BeRightBack,
        EPresenceStatus.OnVacation,
        EPresenceStatus.Busy -> 300
        EPresenceStatus.Offline -> -100
        EPresenceStatus.OnThePhone -> 700
        EPresenceStatus.DoNotDisturb -> 900
        EPresenceStatus.AppearOffline -> 1000
        else -> 0
    }
}

class XmppBuddies(
    private val context: Context,
    val settings: Settings,
    val accounts: IAccounts,
    val buddyRequests: BuddyRequests,
    private val xmppRosterEventAggregator: XmppRosterEventAggregator,
    private val xmppVCardEventAggregator: XmppVCardEventAggregator,
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder,
    val executor: SingleThreadScheduledAndLoggedExecutor
) {

    /**
     * Replaced whenever the settings owner changes. It is assigned and used only inside tasks run
     * on executor, and the first such task is queued in init, so later uses rely on executor
     * running tasks in order.
     */
    internal lateinit var mXmppBuddyRepository: XmppBuddyRepository
    /**
     * Set by additionalInit and null until then; shutdown uses a safe call on it.
     */
    private var mBillingCtrlObservable: IObservable<IBillingCtrlObserver>? = null

    /**
     * Forwards subscription-request answers from BuddyRequests to the private
     * acknowledgeSubscriptionRequest; its Boolean result is dropped here.
     */
    private val mAcknowledgeSubscriptionRequestObserver: BuddyRequests.IAcknowledgeSubscriptionRequest = object : BuddyRequests.IAcknowledgeSubscriptionRequest {
        override fun acknowledgeSubscriptionRequest(subscriptionRequest: BuddyRequest, response: BuddyRequest.EXmppResponseType) {
            this@XmppBuddies.acknowledgeSubscriptionRequest(subscriptionRequest, response)
        }
    }

    /**
     * Drops every buddy whose account is not among the given XMPP accounts, and notifies once,
     * only if at least one was removed. Removal goes through the values iterator, whose remove()
     * is supported by ConcurrentHashMap during iteration.
     */
    private fun pruneXmppBuddies(xmppAccounts: List<Account>) {
        with(xmppAccounts) {
            val activeAccountIds = map { it.identifier }.toSet()
            var removedSomething = false
            with(mXmppBuddyMap.values.iterator()) {
                forEach {
                    if (!activeAccountIds.contains(it.xmppBuddy.key.accountIdentifier)) {
                        remove()
                        removedSomething = true
                    }
                }
            }
            if (removedSomething) {
                mObservable.notifyObservers { it.onBuddyListUpdated() }
            }
        }
    }

    /**
     * Pairs a buddy with the time its vCard was last applied, so roster handling can skip vCard
     * fetches made within the last day. The clock can be injected and defaults to the UTC system
     * clock.
     */
    class BuddyHolder(
        val xmppBuddy: XmppBuddy,
        private val clock: Clock = Clock.systemUTC()
    ) {
        private var lastVCardRefresh: Instant? = null
        fun markVCardUpdated() {
            lastVCardRefresh = clock.instant()
        }

        /**
         * True when no vCard was recorded yet, or when strictly more than one day has passed
         * since. For example, a refresh marked at 10:00 gives false until exactly 10:00 the next
         * day, and true only after that.
         */
        val shouldUpdateVCard: Boolean
            get() {
                with(lastVCardRefresh) {
                    if (this == null) return true // just fetch if we never fetched at all
                    val now: Instant = clock.instant()
                    val tooLongAgo = now > plus(Duration.ofDays(1))
                    return tooLongAgo
                }
            }
    }

    /**
     * Public so XmppRosterEventObserver and the roster task classes can notify through it
     * directly.
     */
    val mObservable = SyncObservableDelegate<IObserver>()
    /**
     * Written from executor tasks and from caller threads alike, hence a concurrent map. A holder
     * is created the first time a JID is seen, and replaced when buddies are reloaded from the
     * local database.
     */
    val mXmppBuddyMap = ConcurrentHashMap<XmppChatParticipantKey, BuddyHolder>()
    /**
     * Holds the user's own vCard data per account JID, keyed by bare JID only. It is filled when a
     * fetched vCard matches no buddy but contains the account's user name.
     */
    private val mSelfInfo = ConcurrentHashMap<BareJid, XmppBuddy>()

    /**
     * Removed XMPP accounts lose their buddies, and added ones are reloaded from the database. Any
     * account update then prunes the map against the current XMPP account list. Removal is handled
     * before loading within one change.
     */
    private val mAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(accountsChangeInfo: AccountsChangeInfo) {
            if (accountsChangeInfo.removedAccounts.isNotEmpty()) {
                for (acc in accountsChangeInfo.removedAccounts) {
                    if (acc.type == EAccountType.Xmpp) {
                        removeXmppBuddiesTiedToAccount(acc)
                    }
                }
            }
            if (accountsChangeInfo.addedAccounts.isNotEmpty()) {
                for (acc in accountsChangeInfo.addedAccounts) {
                    if (acc.type == EAccountType.Xmpp) {
                        loadXmppBuddiesTiedToAccount(acc)
                    }
                }
            }

            if (accountsChangeInfo.hasUpdatedAccounts()) {
                accounts.getAccounts(AccountsFilter.XMPP).let(::pruneXmppBuddies)
            }
        }
    }

    /**
     * Marks all of an account's buddies Unknown when its Xmpp or XmppProxy channel reports
     * anything but Registered. The casts assume each channel reports its own state enum. Changes
     * to the overall registration state are ignored.
     */
    private val mAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            when (channel.channel) {
                ERegistrationChannel.Xmpp -> {
                    if ((state as EXmppRegistrationState) != EXmppRegistrationState.Registered) {
                        setXmppBuddyPresenceToUnknown(account)
                    }
                }
                ERegistrationChannel.XmppProxy -> {
                    if ((state as EXmppProxyRegistrationState) != EXmppProxyRegistrationState.Registered) {
                        setXmppBuddyPresenceToUnknown(account)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Reacts only to ImPresence, the same setting given in the EnumSet when attaching in init.
     */
    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (changedSettings.contains(ESetting.ImPresence)) {
                refreshBuddyStuff()
            }
        }
    }

    /**
     * A new settings owner gets its own local database, so the repository is reopened and the map
     * reloaded.
     */
    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            initLocalXmppBuddyRepository()
        }
    }

    /**
     * Runs on executor. Buddies already Unknown are skipped, so each buddy triggers at most one
     * onBuddyPresenceChanged per call.
     */
    private fun setXmppBuddyPresenceToUnknown(account: Account) {
        executor.execute {
            allBuddies
                .filter { it.key.accountIdentifier == account.identifier }
                .filter { it.presence.status != EPresenceStatus.Unknown }
                .forEach { buddy ->
                    buddy.presence = BuddyPresence(EPresenceStatus.Unknown, "")
                    mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
                }
        }
    }

    /**
     * Only purchase changes of IMPSFeature act. Any exception from refreshBuddyStuff is caught and
     * logged, so it does not propagate to the billing controller.
     */
    private val mBillingCtrlObserver: IBillingCtrlObserver = object : IBillingCtrlObserver {
        override fun onBillingNotificationPending() {}

        override fun onInitialisationFinished() {}

        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            try {
                Log.v("XmppBuddies", "onItemPurchasedStateChange")
                if (item == EBillingItem.IMPSFeature) {
                    Log.v("XmppBuddies", "IMPS")
                    refreshBuddyStuff()
                }
            } catch (e: Exception) {
                Log.v("XmppBuddies", "e: $e")
            }
        }

        override fun onSubscriptionStateChanged() {}
    }

    /**
     * Applies a fetched vCard. Nothing happens while ImPresence is off or when the account
     * identifier is unknown.
     */
    private val mXmppVCardEventAggregatorObserver = object : XmppVCardEventAggregator.IObserver {
        override fun onVCardFetched(accountIdentifier: String, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
            if (!settings.getBool(ESetting.ImPresence)) {
                Log.e("XmppBuddies", "onVCardFetched - global IMPS disabled")
                return
            }

            val maybeAccount: Account? = accounts.getAccount(accountIdentifier)
            if (maybeAccount == null) {
                Log.d("XmppBuddies", "onVCardFetched - acc is null or not registered, skip operation")
                return
            }

            Log.d("XmppBuddies", "onVCardFetched - jid: ${evt.jid}, acc: $accountIdentifier")
            // The raw photo bytes are kept in the VCard and also decoded here once into the avatar
            // bitmap. A vCard without organization units gets an empty string.
            val byteArr = evt.detail.photo?.binval
            val vCard = VCard(
                evt.detail.name.given,
                evt.detail.name.middle,
                evt.detail.name.family,
                evt.detail.formattedname,
                evt.detail.organization.unitsList.firstOrNull() ?: "",
                transformPhoneNumbers(evt.detail.telephoneListList),
                evt.detail.nano.cpsoftphone,
                transformEmails(evt.detail.emailListList),
                evt.detail.url,
                evt.detail.cpCollab,
                byteArr
            )
            val avatar: Bitmap? = decodeAvatar(byteArr)
            // The event JID is tried first, then the JID inside the vCard. If neither parses, the
            // event is dropped without notifying.
            val bareJid = BareJid.from(evt.jid) ?: run {
                Log.w("XmppBuddies", "Could not create bare jid with: ${evt.jid}. Falling back to vcard jid: ${evt.detail.jid}.")
                BareJid.from(evt.detail.jid)
            } ?: run {
                CrashInDebug.with("XmppBuddies", "Could not create bare jid with neither ${evt.jid} nor ${evt.detail.jid}. Account: $accountIdentifier. vCard: $vCard")
                return
            }
            val key = XmppChatParticipantKey(
                maybeAccount.identifier,
                bareJid
            )
            // Known buddy: the refresh time is marked, so shouldUpdateVCard stays false for a day.
            // The buddy is written to the database only if its name, address or vCard changed.
            mXmppBuddyMap[key]?.let {
                with(it) {
                    markVCardUpdated()
                    with(xmppBuddy) {
                        this.setAvatar(avatar)
                        this.vCard = vCard
                        updateRecordInLocalDBIfNeeded(this)
                    }
                }
            } ?: run {
                // if it's self info
                if (evt.jid.contains(maybeAccount.getStr(EAccountSetting.UserName)!!)) {
                    // A vCard that matches no buddy and whose JID contains the account's user name
                    // is stored as self info with Offline presence. It never enters mXmppBuddyMap.
                    XmppBuddy(key).also { buddy ->
                        buddy.imAddress = maybeAccount.getUserAtDomain()
                        buddy.displayName = vCard.formattedName
                        buddy.presence = BuddyPresence(EPresenceStatus.Offline, "")
                        buddy.setAvatar(avatar)
                        buddy.vCard = vCard
                        mSelfInfo[bareJid] = buddy
                    }
                }
            }
            // Notifies even when the vCard matched neither a buddy nor the account itself.
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    /**
     * Created with this during construction. The observer only stores the reference and uses it
     * later, from executor tasks and event callbacks.
     */
    private val mXmppRosterEventAggregatorObserver = XmppRosterEventObserver(this)
    /**
     * Bridges mObservable callbacks into the Rx processors. onBuddyRemoved is not forwarded, so a
     * removal alone does not make buddiesFlowable emit.
     */
    private val localObserver: IObserver = object : IObserver {
        override fun onBuddyRemoved(buddy: XmppBuddy) {
            //DO NOTHING
        }

        override fun onBuddyListUpdated() {
            buddyListUpdatedRxProcessor.onNext(Any())
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            buddyPresenceChangedRxProcessor.onNext(Any())
        }
    }


    /**
     * toSerialized lets onNext be called from the executor and from caller threads. Both
     * processors are initialized before the init block below, because Kotlin runs initializers and
     * init blocks in textual order.
     */
    private val buddyListUpdatedRxProcessor: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()
    private val buddyPresenceChangedRxProcessor: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

    /**
     * The repository reload is only queued, so the map can still be empty when the constructor
     * returns. onBuddyListUpdated fires once the reload has filled the map.
     */
    init {
        initLocalXmppBuddyRepository()
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)
        buddyRequests.acknowledgeSubscriptionRequestObservable.attachWeakObserver(mAcknowledgeSubscriptionRequestObserver)
        xmppRosterEventAggregator.observable.attachWeakObserver(mXmppRosterEventAggregatorObserver)
        xmppVCardEventAggregator.observable.attachWeakObserver(mXmppVCardEventAggregatorObserver)
        mObservable.attachWeakObserver(localObserver)
    }

    /**
     * Needed for IMPS purchase changes to refresh the list. shutdown detaches from whichever
     * observable was stored here.
     */
    fun additionalInit(billingCtrlObservable: IObservable<IBillingCtrlObserver>) {
        mBillingCtrlObservable = billingCtrlObservable

        mBillingCtrlObservable!!.attachWeakObserver(mBillingCtrlObserver)
    }

    /**
     * Detaches every external observer attached in init and additionalInit, and empties the buddy
     * map without notifying.
     */
    fun shutdown() {
        Log.d("XmppBuddies", "shutdown()")
        xmppVCardEventAggregator.observable.detachObserver(mXmppVCardEventAggregatorObserver)
        xmppRosterEventAggregator.observable.detachObserver(mXmppRosterEventAggregatorObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)
        settings.detachObserver(mSettingsObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)
        mBillingCtrlObservable?.detachObserver(mBillingCtrlObserver)
        buddyRequests.acknowledgeSubscriptionRequestObservable.detachObserver(mAcknowledgeSubscriptionRequestObserver)
        mXmppBuddyMap.clear()
    }

    fun getObservable(): IObservable<IObserver> {
        return mObservable
    }


    /**
     * Reconciles one account's buddies with a complete roster received over the proxy channel, on
     * executor. Each parseable item creates or refreshes its holder. Holders missing from the
     * roster are then removed from memory, the database is trimmed to match, and a single list
     * update is sent.
     */
    internal fun updateBuddyListForProxyChannel(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>) {
        executor.execute {
            val maybeAccount = accounts.getAccount(accountIdentifier)
            if (maybeAccount == null) {
                return@execute
            }
            val vCard = sdk.xmppVCard

            rosterItems.map { rosterItem ->
                BareJid.Companion.from(rosterItem.address)?.let { jid ->
                    val key = XmppChatParticipantKey(maybeAccount.identifier, jid)
                    // A holder is inserted into the map the first time a JID is seen, so later
                    // roster items and presence events find the same object.
                    val buddyHolder = mXmppBuddyMap[key] ?: XmppBuddy(
                        key
                    ).let {
                        BuddyHolder(
                            it
                        ).also { newHolder ->
                            mXmppBuddyMap[newHolder.xmppBuddy.key] = newHolder
                        }
                    }
                    val imAddress = jid.rawValue
                    val buddy = buddyHolder.xmppBuddy
                    buddy.subscription = XmppSubscriptionState.Companion.fromSdkValue(rosterItem.subscription)
                    buddy.imAddress = imAddress
                    buddy.displayName = rosterItem.displayName
                    // Presence is merged over all resources only when the user is subscribed to
                    // the buddy; otherwise the buddy is shown as Blocked. An AppearOffline result
                    // is shown as Offline. For example, a single resource with code 4 maps to
                    // AppearOffline and so ends up Offline.
                    buddy.presence = if (buddy.userIsSubscribedToThisBuddy()) {
                        Log.inDebug("XmppBuddies", "jid: ${rosterItem.address} , resCount: ${rosterItem.resourceCount}")
                        convertXmppRosterResourceItemsToPresence(
                            settings,
                            rosterItem.resourceList
                        ).let { (xmppPresenceStatus, statusText) ->
                            BuddyPresence(
                                when (xmppPresenceStatus) {
                                    EPresenceStatus.AppearOffline -> EPresenceStatus.Offline
                                    else -> xmppPresenceStatus
                                }, statusText
                            )
                        }
                    } else {
                        BuddyPresence(EPresenceStatus.Blocked, "")
                    }

                    // fetch vCard
                    // vCard may be null
                    if (!TextUtils.isEmpty(imAddress) && buddy.subscription != XmppSubscriptionState.None && buddyHolder.shouldUpdateVCard) {
                        Log.d("XmppBuddies", "Fetching VCard for ${jid.rawValue}")
                        vCard?.fetchVCard(imAddress)
                    }
                } ?: run {
                    CrashInDebug.with("XmppBuddies", "Could not create bare jid: ${rosterItem.address}")
                }
            }.also { buddiesInProxyResponse ->
                val buddyInProxyResponseKeys = rosterItems.mapNotNull { BareJid.Companion.from(it.address) }.map {
                    XmppChatParticipantKey(
                        accountIdentifier,
                        it
                    )
                }
                pruneInMemoryMap(maybeAccount, buddyInProxyResponseKeys)
                pruneLocalXmppDb(maybeAccount)
                mObservable.notifyObservers { it.onBuddyListUpdated() }
            }
        }
    }


    /**
     * Returns false only when the request has no account. A missing roster is logged and still
     * returns true.
     */
    private fun acknowledgeSubscriptionRequest(buddySubscriptionRequest: BuddyRequest, response: EXmppResponseType): Boolean {
        Log.d("XmppBuddies", "acknowledgeSubscriptionRequest $buddySubscriptionRequest $response")

        buddySubscriptionRequest.account.let { acc: Account? ->
            if (acc == null) {
                CrashInDebug.with("XmppBuddies", "No account.")
                return false
            }
            acc.sdkXmppObjects?.xmppRoster.let { xmppRoster: XmppRoster? ->
                if (xmppRoster != null) {
                    val jid = buddySubscriptionRequest.uri
                    var displayname = buddySubscriptionRequest.displayName ?: ""
                    val buddyHolder: BuddyHolder? = BareJid.from(jid)?.let { bareJid ->
                        val key = XmppChatParticipantKey(acc.identifier, bareJid)
                        mXmppBuddyMap[key]
                    }
                    // Accept makes the requester a roster item and subscribes back to its
                    // presence. An existing buddy has its name re-sent; otherwise a new item is
                    // added. The JID is used as the name when none is known. Block removes a known
                    // buddy first and then rejects the request. Other response types do nothing.
                    if (response == EXmppResponseType.Accept) {
                        xmppRoster.acceptSubscriptionRequest(jid)
                        if (buddyHolder != null) {
                            displayname = buddyHolder.xmppBuddy.displayName
                            xmppRoster.updateRosterItem(jid, displayname, ArrayList()) //update info if buddy exists
                        } else {
                            xmppRoster.addRosterItem(jid, displayname, ArrayList()) //add buddy to list, restore if needed
                        }

                        Log.d("XmppBuddies", "xmppSubscribe " + xmppRoster.hashCode() + " acc:" + acc + " jid: " + jid + "display_name: " + displayname)

                        xmppRoster.subscribePresence(jid, displayname.isEmpty().let { isEmpty -> if (isEmpty) jid else displayname }, "", ArrayList())
                    } else if (response == EXmppResponseType.Block) {
                        buddyHolder?.let { removeBuddy(it.xmppBuddy) }
                        xmppRoster.rejectSubscriptionRequest(jid)
                    }
                } else {
                    Log.e("XmppBuddies", "acknowledgeSubscriptionRequest - unexpected case, xmppRoaster is null!")
                }
            }
        }

        return true
    }

    fun addXmppBuddy(account: Account, remoteUri: String, displayName: String): AddNewXmppBuddyResult {
        Log.d("XmppBuddies", "addNewBuddy($account, $remoteUri, $displayName")
        return addNewXmppBuddyWithName(account, remoteUri, displayName)
    }

    /**
     * Checks run in this order: account present, registered, roster present, valid JID, not
     * already in the map. Only after all of them is the roster item added.
     */
    private fun addNewXmppBuddyWithName(account: Account?, remoteUri: String, displayName1: String?): AddNewXmppBuddyResult {
        if (account == null) {
            return AddNewXmppBuddyResult.AccountNotFound
        }
        if (!account.canPerformXmppOperations()) {
            return AddNewXmppBuddyResult.AccountNotRegistered
        }
        account.sdkXmppObjects?.xmppRoster.let { xmppRoster: XmppRoster? ->
            if (xmppRoster == null) {
                CrashInDebug.with("XmppBuddies", "Roster not present for ${account.identifier}")
                return AddNewXmppBuddyResult.AccountNotRegistered
            }

            var imAddress = remoteUri
            val displayName = (displayName1 ?: "").trim { it <= ' ' }

            // An address without @ gets the account domain appended: remoteUri name with domain d
            // becomes name@d. With no domain, the input is used as it is.
            if (!remoteUri.contains("@")) {
                val domain = account.getStr(EAccountSetting.Domain)
                if (!TextUtils.isEmpty(domain)) {
                    imAddress = String.format("%s@%s", remoteUri, domain)
                } else {
                    Log.e("XmppBuddies", "addNewXmppBuddyWithName - unexpected case, domain for: $remoteUri is NULL!")
                }
            }

            // The !! cannot fail, because a null result has already returned InvalidJid inside
            // also.
            val bareJid = BareJid.from(imAddress).also {
                if (it == null) {
                    CrashInDebug.with("XmppBuddies", "Bad jid: $imAddress")
                    return AddNewXmppBuddyResult.InvalidJid
                }
            }!!
            val key = XmppChatParticipantKey(account.identifier, bareJid)
            // The duplicate check covers only this account, so the same JID under another account
            // is still added.
            if (mXmppBuddyMap[key] != null) {
                return AddNewXmppBuddyResult.BuddyAlreadyExists
            }

            xmppRoster.addRosterItem(imAddress, displayName, ArrayList())
            //check if we have already recv subscriptionRq - if so - just handle it
            buddyRequests.buddyRequestsList
                .firstOrNull { it.account == account && TextUtils.equals(it.uri, imAddress) }
                ?.let {
                    // A pending request from the same address is answered with Accept through
                    // buddyRequests. The method then returns before the subscribePresence call
                    // below.
                    buddyRequests.handleXmppResponse(it, EXmppResponseType.Accept)
                    return AddNewXmppBuddyResult.OK
                }
            Log.d("XmppBuddies", "xmppSubscribe ${xmppRoster.handle()} acc:${account.identifier} jid: ${imAddress}display_name: $displayName")

            // Subscribes under the trimmed display name, or under the address when the name is
            // empty.
            xmppRoster.subscribePresence(imAddress, if (displayName.isEmpty()) imAddress else displayName, "", ArrayList())
            return AddNewXmppBuddyResult.OK
        }
    }

    /**
     * Asks the server to stop this presence subscription, cancel the buddy's accepted one and drop
     * the roster item. The holder is then removed locally and onBuddyRemoved is sent. Nothing
     * changes locally if the account or roster is missing.
     */
    fun removeBuddy(xmppBuddy: XmppBuddy) {
        with(accounts.getAccount(xmppBuddy.key.accountIdentifier)) {
            this
        }?.let { account ->
            with(account.sdkXmppObjects?.xmppRoster) {
                this
            }?.let { xmppRoster ->
                Log.d("XmppBuddies", "xmppUnsubscribe ${xmppRoster.handle()} acc:${account.identifier} jid: ${xmppBuddy.key.jid}")
                xmppRoster.unsubscribePresence(xmppBuddy.key.jid.rawValue)
                xmppRoster.cancelAcceptedSubscription(xmppBuddy.key.jid.rawValue, "")
                xmppRoster.removeRosterItem(xmppBuddy.key.jid.rawValue)
                mXmppBuddyMap.remove(xmppBuddy.key)
                mObservable.notifyObservers { it.onBuddyRemoved(xmppBuddy) }
            } ?: run {
                CrashInDebug.with("XmppBuddies", "Roster not found: ${xmppBuddy.key.accountIdentifier}")
            }
        } ?: run {
            CrashInDebug.with("XmppBuddies", "Account not found: ${xmppBuddy.key.accountIdentifier}")
        }
    }

    /**
     * Only sends the new name to the server roster; the local buddy's displayName is not changed
     * here. Nothing is sent for a missing or unregistered account.
     */
    fun editBuddyName(buddy: XmppBuddy, displayname: String) {
        if (mXmppBuddyMap.containsKey(buddy.key)) {
            val maybeAccount = accounts.getAccount(buddy.key.accountIdentifier)
            if (maybeAccount != null && maybeAccount.canPerformXmppOperations()) {
                maybeAccount.sdkXmppObjects?.xmppRoster?.updateRosterItem(buddy.imAddress, displayname, ArrayList())
                mObservable.notifyObservers { it.onBuddyListUpdated() }
            }
        } else {
            CrashInDebug.with("XmppBuddies", "buddy " + buddy.imAddress + " not in map.")
        }
    }

    /**
     * Builds a new list on each read, so callers can iterate it while the map changes.
     */
    val allBuddies: Collection<XmppBuddy>
        get() = mXmppBuddyMap.values.map { it.xmppBuddy }

    /**
     * Returns the first buddy, in map iteration order and across all accounts, whose trimmed name
     * equals the trimmed argument, ignoring case.
     */
    fun getXmppBuddyByDisplayName(displayName: String): XmppBuddy? {
        if (TextUtils.isEmpty(displayName)) return null
        val dn = displayName.trim { it <= ' ' }
        mXmppBuddyMap.values.forEach { h ->
            h.xmppBuddy.displayName.let { bdn ->
                if (!TextUtils.isEmpty(bdn) && dn.equals(bdn.trim { it <= ' ' }, ignoreCase = true)) {
                    return h.xmppBuddy
                }
            }
        }
        return null
    }

    /**
     * A live view of mSelfInfo's values, not a copy.
     */
    val selfInfos: Collection<XmppBuddy>
        get() = mSelfInfo.values

    /**
     * Writes the buddy only when the database has no row for its key, or when the stored row
     * differs in name, address or vCard. Repeated identical vCards therefore cause no writes.
     */
    private fun updateRecordInLocalDBIfNeeded(buddy: XmppBuddy) {
        executor.execute {
            val key = buddy.key
            mXmppBuddyRepository.getBuddy(key).let {
                if (it == null) {
                    mXmppBuddyRepository.putBuddy(buddy)
                } else if (!buddiesAreEqualForPurposesOfLocalDb(buddy, it)) {
                    mXmppBuddyRepository.putBuddy(buddy)
                }
            }
        }
    }

    /**
     * Removes this account's holders whose keys are not in currentBuddyKeys; other accounts are
     * untouched. It sends no notification, so callers notify afterwards. ConcurrentHashMap key
     * iteration tolerates removal during the loop.
     */
    internal fun pruneInMemoryMap(account: Account, currentBuddyKeys: List<XmppChatParticipantKey>) {
        //remove deleted from current list
        for (buddyKey in mXmppBuddyMap.keys) {
            if (buddyKey.accountIdentifier == account.identifier) {
                if (!currentBuddyKeys.contains(buddyKey)) {
                    //buddy does not exists in online list, but exists in local buddies - remove
                    mXmppBuddyMap.remove(buddyKey)
                }
            }
        }
    }

    /**
     * Deletes the account's database rows that are not in the in-memory map at the time the task
     * runs. For example, database keys {a, b, c} and memory keys {a, c} delete b.
     */
    internal fun pruneLocalXmppDb(account: Account) {
        executor.execute {
            // clear local db
            val dbKeys = mXmppBuddyRepository.getAllBuddies(listOf(account.identifier)).map { it.key }
            val memoryKeys = allBuddies.filter { it.key.accountIdentifier == account.identifier }.map { it.key }
            val toDelete = dbKeys - memoryKeys
            mXmppBuddyRepository.deleteBuddies(toDelete)
        }
    }

    /**
     * Closes the previous repository if there is one, opens one for the current owner, and loads
     * the buddies of all current XMPP accounts. Holders with the loaded keys are replaced by new
     * ones, which have no vCard refresh time. Map entries absent from the database stay.
     */
    private fun initLocalXmppBuddyRepository() {
        executor.execute {
            if (this::mXmppBuddyRepository.isInitialized) {
                mXmppBuddyRepository.close()
            }
            Log.d("XmppBuddies", "Creating mXmppBuddyRepository for owner: ${settings.owner}")
            mXmppBuddyRepository = XmppBuddyLocalDbRepository(context, settings.owner)
            // reload in-memory map from local DB
            accounts.getAccounts(AccountsFilter.XMPP).map { it.identifier }.let {
                mXmppBuddyRepository.getAllBuddies(it)
            }.forEach {
                mXmppBuddyMap[it.key] = BuddyHolder(it)
            }
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    /**
     * Empties the map whenever ImPresence or the IMPS purchase changes. Observers are told only
     * when ImPresence is off.
     */
    private fun refreshBuddyStuff() {
        Log.d("XmppBuddies", "onSettingsChanged()")
        if (!settings.getBool(ESetting.ImPresence)) {
            mXmppBuddyMap.clear()
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        } else {
            mXmppBuddyMap.clear()
        }
    }

    /**
     * Copies the account's stored buddies into the map on executor, replacing holders that have
     * the same keys.
     */
    private fun loadXmppBuddiesTiedToAccount(account: Account) {
        if (account.type != EAccountType.Xmpp) {
            CrashInDebug.with("XmppBuddies", "acc " + account + " is not XMPP type")
            return
        }
        executor.execute {
            Log.d("XmppBuddies", "Loading XMPP buddies for account: ${account.identifier}")


            mXmppBuddyRepository.getAllBuddies(listOf(account.identifier)).also {
                Log.d("XmppBuddies", "${it.size} buddies in local DB.")

                for (xb in it) {
                    mXmppBuddyMap[xb.key] = BuddyHolder(xb)
                }

                mObservable.notifyObservers { observer -> observer.onBuddyListUpdated() }
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike loading, and notifies only if something was removed.
     */
    private fun removeXmppBuddiesTiedToAccount(account: Account) {
        if (account.type != EAccountType.Xmpp) {
            CrashInDebug.with("XmppBuddies", "acc " + account + " is not XMPP type")
            return
        }
        var removedSomething = false
        with(mXmppBuddyMap.values.iterator()) {
            forEach {
                if (TextUtils.equals(it.xmppBuddy.key.accountIdentifier, account.identifier)) {
                    remove()
                    removedSomething = true
                }
            }
        }
        if (removedSomething) {
            mObservable.notifyObservers { it.onBuddyListUpdated() }
        }
    }

    /**
     * Falls back to self info matched by JID alone, ignoring the account part of the key.
     */
    fun getBuddy(buddyKey: XmppChatParticipantKey): XmppBuddy? {
        return mXmppBuddyMap[buddyKey]?.xmppBuddy ?: mSelfInfo[buddyKey.jid]
    }

    /**
     * Fetches regardless of the one-day rule, but only for buddies already in the map.
     */
    fun fetchVCard(buddyKey: XmppChatParticipantKey) {
        Log.d("XmppBuddies", "Explicit fetch for $buddyKey")
        if (mXmppBuddyMap[buddyKey] == null) {
            CrashInDebug.with("XmppBuddies", "Buddy not found $buddyKey")
            return
        }
        accounts.getAccount(buddyKey.accountIdentifier).let {
            if (it == null) {
                CrashInDebug.with("XmppBuddies", "Account not found $buddyKey")
                return
            }
            Log.d("XmppBuddies", "Fetching VCard for ${buddyKey.jid.rawValue}")
            it.sdkXmppObjects?.xmppVCard?.fetchVCard(buddyKey.jid.rawValue)
        }
    }

    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyRemoved(buddy: XmppBuddy)
        fun onBuddyPresenceChanged(buddy: XmppBuddy)
    }


    val buddyListUpdatedFlowable: Flowable<Any> get() = buddyListUpdatedRxProcessor
    val buddyPresenceChangedFlowable: Flowable<Any> get() = buddyPresenceChangedRxProcessor
    /**
     * Emits the current buddy list. startWith gives one emission on subscribe. Bursts of list or
     * presence events within 10 ms collapse into one snapshot, which is built on the computation
     * scheduler.
     */
    val buddiesFlowable: Flowable<Collection<XmppBuddy>> get() = buddyListUpdatedFlowable
        .mergeWith(buddyPresenceChangedFlowable)
        .startWith(Any()).debounce(10L, TimeUnit.MILLISECONDS, Schedulers.computation())
        .map { allBuddies }

    /**
     * Sends a presence subscription for an existing buddy, named by the current formatter. Returns
     * false for a missing, unregistered or roster-less account.
     */
    fun requestPresenceAuthorization(xmppBuddy: XmppBuddy): Boolean {
        xmppBuddy.let { buddy ->
            accounts.getAccount(buddy.key.accountIdentifier).let { acc: Account? ->
                if (acc == null) {
                    Log.e("XmppBuddies", "No account.")
                    return false
                }
                if (!acc.canPerformXmppOperations()) {
                    Log.e("XmppBuddies", "Account not registered.")
                    return false
                }
                acc.sdkXmppObjects?.xmppRoster.let { xmppRoster: XmppRoster? ->
                    if (xmppRoster == null) {
                        CrashInDebug.with("XmppBuddies", "Roster not present for ${acc.identifier}")
                        return false
                    }
                    val displayName = xmppBuddyNameFormatterHolder.current.formatNameForDisplay(buddy).toString()
                    buddy.key.jid.rawValue.let { jid ->
                        Log.d("XmppBuddies", "xmppSubscribe ${xmppRoster.handle()} acc:${acc.identifier} jid: ${jid} display_name: $displayName")
                        xmppRoster.subscribePresence(jid, displayName, "", emptyList())
                        return true
                    }
                }
            }
        }
    }

    /**
     * Parses the address into a bare JID and returns the first holder with that JID across all
     * accounts. Empty or unparseable input gives null.
     */
    fun findByJid(sipAddress: String): XmppBuddy? {
        return if (sipAddress.isEmpty()) {
            null
        } else {
            val bareJid = BareJid.from(sipAddress)
            if (bareJid == null) {
                CrashInDebug.with("XmppBuddies", "Could not create BareJid for $sipAddress")
                null
            } else {
                mXmppBuddyMap.values
                    .find { it.xmppBuddy.key.jid == bareJid }
                    ?.xmppBuddy
            }
        }
    }

    companion object {
        /**
         * Each set SDK flag adds its type, so one number can carry several types, for example Cell
         * and Work.
         */
        private fun collectPhoneTypes(phone: Xmppvcard.XmppVCardDetail.Telephone): Set<VCardPhoneNumber.Type> = mutableSetOf<VCardPhoneNumber.Type>().also {
            if (phone.fax) it += VCardPhoneNumber.Type.Fax
            if (phone.pager) it += VCardPhoneNumber.Type.PagerVCard
            if (phone.cell) it += VCardPhoneNumber.Type.Cell
            if (phone.video) it += VCardPhoneNumber.Type.Video
            if (phone.bbs) it += VCardPhoneNumber.Type.Bbs
            if (phone.modem) it += VCardPhoneNumber.Type.Modem
            if (phone.isdn) it += VCardPhoneNumber.Type.Isdn
            if (phone.pcs) it += VCardPhoneNumber.Type.Pcs
            if (phone.home) it += VCardPhoneNumber.Type.Home
            if (phone.work) it += VCardPhoneNumber.Type.Work
            if (phone.voice) it += VCardPhoneNumber.Type.Voice
        }

        /**
         * Null or blank numbers are dropped before conversion; the order then comes from
         * VCard.sortPhones.
         */
        fun transformPhoneNumbers(sdkPhoneNumbers: List<Xmppvcard.XmppVCardDetail.Telephone>): List<VCardPhoneNumber> {
            return sdkPhoneNumbers.filter { !it.number.isNullOrBlank() }.map { phone ->
                VCardPhoneNumber(phone.number, collectPhoneTypes(phone), phone.pref)
            }.let { VCard.sortPhones(it) }
        }

        private fun collectEmailTypes(email: Xmppvcard.XmppVCardDetail.Email): Set<VCardEmail.Type> = mutableSetOf<VCardEmail.Type>().also {
            if (email.home) it += VCardEmail.Type.Home
            if (email.work) it += VCardEmail.Type.Work
            if (email.internet) it += VCardEmail.Type.Internet
            if (email.x400) it += VCardEmail.Type.X400
        }

        /**
         * Null or blank user ids are dropped; each address keeps all its flagged types and is
         * ordered by VCard.sortEmails.
         */
        fun transformEmails(sdkEmails: List<Xmppvcard.XmppVCardDetail.Email>): List<VCardEmail> {
            return sdkEmails.filter { !it.userid.isNullOrBlank() }.map { email ->
                VCardEmail(email.userid, collectEmailTypes(email), email.pref)
            }.let { VCard.sortEmails(it) }
        }

        /**
         * Null or empty input gives null without decoding. Exceptions thrown while decoding are
         * reported and also give null.
         */
        fun decodeAvatar(avatarBytes: ByteArray?): Bitmap? {
            return if (avatarBytes == null) {
                null
            } else if (avatarBytes.isEmpty()) {
                null
            } else {
                try {
                    BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size)
                } catch (e: Exception) {
                    CrashInDebug.with("XmppBuddies", e)
                    null
                }
            }
        }

        /**
         * Compares only name, address and vCard, so differences in presence or subscription never
         * force a database write. Different keys are unexpected and count as unequal.
         */
        fun buddiesAreEqualForPurposesOfLocalDb(buddyInMemory: XmppBuddy, buddyInDb: XmppBuddy): Boolean {
            if (buddyInMemory.key == buddyInDb.key) {
                if (buddyInMemory.displayName == buddyInDb.displayName
                    && buddyInMemory.imAddress == buddyInDb.imAddress
                    && buddyInMemory.vCard == buddyInDb.vCard
                ) {
                    return true
                }
                return false
            } else {
                CrashInDebug.with("XmppBuddies", "Unexpected comparison: ${buddyInMemory.key} <> ${buddyInDb.key}")
                return false
            }
        }

        /**
         * Starts at Offline with empty text and keeps the resource with strictly higher priority.
         * An empty list therefore returns (Offline, ""), and on a tie the earlier resource is
         * kept. For example, resources Away (50) and OnThePhone (700) give OnThePhone with that
         * resource's status text.
         */
        internal fun convertXmppRosterResourceItemsToPresence(
            settings: ISettingsReader<ESetting>, resourceArrayList: List<Xmpproster.ResourceItem>
        ): Pair<EPresenceStatus, String> {
            var unknownPresence = EPresenceStatus.Offline
            var aggrStatusText = ""

            for (ri in resourceArrayList) {
                val statusText = ri.presenceStatusText
                val status = getXmppUIPresenceStatusFromJni(
                    settings, ri.presenceType, ri.userActivityGeneralType, ri.userActivitySpecificType
                )
                Log.inDebug(
                    "XmppBuddies",
                    "[res: ${ri.resource} - $status (pt: ${ri.presenceType}, ga: ${ri.userActivityGeneralType} , sa: ${ri.userActivitySpecificType})]"
                )

                if (getAggregationPriority(status) > getAggregationPriority(unknownPresence)) {
                    unknownPresence = status
                    aggrStatusText = statusText
                }
            }

            return Pair(unknownPresence, aggrStatusText)
        }
    }
}
