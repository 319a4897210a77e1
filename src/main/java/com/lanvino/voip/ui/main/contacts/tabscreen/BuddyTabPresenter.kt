/*
 * Presents the buddy tab by turning the XMPP and SIP buddy lists into two reactive item streams,
 * one grouped by organization and one flat and searchable. Both streams combine the buddy lists
 * with the availability filter, the name formatters and the one-to-one push-to-talk flag. They
 * debounce bursts of changes and store each result in an adapter state object that the adapters
 * share. Long-press actions (call, video, IM, SMS) resolve a number or conversation and reach the
 * view only through presenter events. A buddy-request observer is attached in onSubscribe and
 * detached in onUnsubscribe, so request updates arrive only while the presenter is subscribed.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class BuddyTabPresenter : AbstractPresenter() {
    /**
     * Each dependency is a getter over BriaGraph, so it is read again on every access rather than
     * captured when the presenter is built.
     */
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val sipBuddyAccounts: SipBuddyAccounts get() = BriaGraph.sipBuddyAccounts
    private val ownPresenceManager: OwnPresenceManager get() = BriaGraph.ownPresenceManager
    private val buddyRequests: BuddyRequests get() = BriaGraph.buddyRequests
    internal val teams: TeamsModule get() = BriaGraph.teams
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val canUseVideoWithAccount: (Account) -> Boolean get() = BriaGraph::canUseVideoWithAccount
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val sipBuddies: SipBuddies get() = BriaGraph.sipBuddies
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val sipBuddyNameFormatterHolder: SipBuddyNameFormatterHolder get() = BriaGraph.sipBuddyNameFormatterHolder
    private val toaster: Toaster get() = BriaGraph.toaster
    private val pushToTalk: PushToTalk get() = BriaGraph.pushToTalk
    private val pttConversations: PttConversations get() = BriaGraph.pttConversations

    /**
     * Holds the subscription of the latest deletion, so that deleteSipBuddy can dispose the
     * previous one before it starts another.
     */
    private var deletesipBuddyDisposable: Disposable? = null

    /**
     * The entry chosen from a buddy's long-press menu; chooseNumberForAction stores it in
     * longPressMenuAction whenever a number dialog has to be shown first.
     */
    enum class LongPressMenuAction {
        AUDIO_CALL,
        VIDEO_CALL,
        SEND_IM,
        SEND_SMS,
    }

    enum class Mode {
        FlatList,
        Grouped
    }

    /**
     * Events for the view: SHOW_TOAST carries a string, SHOW_CONVERSATION carries a Bundle, and
     * both choose-number events carry the buddy.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_TOAST,
        SETUP_VISIBILITY,
        SHOW_CONVERSATION,
        SHOW_CHOOSE_NUMBER_XMPP_DIALOG,
        SHOW_CHOOSE_NUMBER_SIP_DIALOG,
        MODE_UPDATED,
        REQUESTS_UPDATED,
    }

    /**
     * Seeded with an empty query so that combineLatest in getFlatListItems can emit before
     * anything is typed; toSerialized lets onNext be called from several threads.
     */
    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()
    /**
     * Seeded with All, so getBuddyAvailability's blockingFirst always finds a value, and both item
     * streams can emit from the start.
     */
    private val buddyAvailabilityProcessor: FlowableProcessor<BuddyAvailability> = BehaviorProcessor.createDefault<BuddyAvailability>(BuddyAvailability.All).toSerialized()

    /**
     * State shared with the grouped adapter: getGroupViewItems reads expandedGroups to decide
     * which children to inline and replaces cachedItems on every emission.
     */
    val groupedAdapterState = BuddyGroupAdapter.AdapterState(
        emptyList(),
        mutableSetOf(),
        null,
    )
    /**
     * The setter is private and fires MODE_UPDATED on every assignment, so the view is told each
     * time toggleMode runs.
     */
    var mode: Mode = Mode.Grouped
    private set(value) {
        field = value
        firePresenterEvent(Events.MODE_UPDATED)
    }
    fun toggleMode() {
        mode = when (mode) {
            Mode.FlatList -> Mode.Grouped
            Mode.Grouped -> Mode.FlatList
        }
    }
    /**
     * Set only by chooseNumberForAction when a buddy has more than one number; reading either
     * lateinit property before that throws UninitializedPropertyAccessException.
     */
    lateinit var longPressMenuAction: LongPressMenuAction
    lateinit var longPressMenuBuddy: Buddy

    /**
     * Ignores both counts and only fires REQUESTS_UPDATED; the view is expected to read
     * getBuddyRequestItems again to get the new state.
     */
    private val mBuddyRequestNumberObserver: IBuddyRequestNumberObserver = object : IBuddyRequestNumberObserver {
        override fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
            firePresenterEvent(Events.REQUESTS_UPDATED)
        }
    }

    /**
     * Starts with no items and empty sections; getFlatListItems replaces cachedData on each
     * emission.
     */
    val flatListAdapterState = BuddyFlatListAdapter.AdapterState(
        BuddyFlatListAdapter.ListData(listOf(), Sections(listOf())),
        null,
    )
    /**
     * Only the flat list stream reads the query, and it re-filters after the 200 ms debounce.
     */
    fun initSearch(queryForSearch: String) {
        searchProcessor.onNext(queryForSearch)
    }

    /**
     * The buddy is looked up on the calling thread, but the removal and the success toast run on
     * the io scheduler. Disposing the previous subscription first means only the latest deletion
     * stays subscribed.
     */
    fun deleteSipBuddy(contactID: String) {
        val sipBuddy = sipBuddies.getSipBuddyByContactId(contactID)
        deletesipBuddyDisposable?.dispose()
        deletesipBuddyDisposable = Completable.fromRunnable {
            sipBuddies.removeBuddy(sipBuddy)
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tContactDeleted))
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, {
                // On failure the user gets the cannot-delete toast, and the error is passed to
                // CrashInDebug with this class's tag.
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tCannotDeleteContact))
                CrashInDebug.with("BuddyTabPresenter", it)
            })
    }

    /**
     * XMPP buddies can always be messaged; a SIP buddy needs a registered account for the server
     * in its key; any other Buddy subtype throws.
     */
    fun canSendImActiveItem(buddy: Buddy) = when (buddy) {
        is XmppBuddy -> true
        is SipBuddy -> sipBuddyAccounts.findRegisteredAccountForServer(buddy.key.server).hasValue
        else -> throw RuntimeException("Unexpected buddy type")
    }

    /**
     * All of these must hold: both SMS settings are on, the buddy has at least one number, and
     * there is either a SIP account with IsSMS set or any SmsApi account.
     */
    fun isSmsOptionVisible(buddy: Buddy): Boolean {
        val phoneNumbers = ChooseNumberOfBuddyPresenter.getNumbers(buddy)
        return settings.getBool(ESetting.FeatureSms)
                && settings.getBool(ESetting.Sms)
                && phoneNumbers.isNotEmpty()
                && (accounts.accounts
                .filter { it.type == EAccountType.Sip }
                .any { it.getBool(EAccountSetting.IsSMS) }
                || accounts.accounts.any { it.type == EAccountType.SmsApi })
    }

    fun getAllBuddyAddableAccounts() = accounts.getAccounts(AccountsFilter.ACTIVE_IM_NO_HARDWIRED)
    /**
     * When there is no own presence yet, the status counts as not offline.
     */
    fun isPresenceStatusOffline() = this.ownPresenceManager.presence?.isStatusOffline ?: false
    fun acceptAllBuddyRequests() = this.buddyRequests.acceptAllBuddyRequests()
    fun declineAllBuddyRequests() = this.buddyRequests.declineAllBuddyRequests()
    /**
     * Builds a one-buddy conversation request; the chat type is SIP only when the key parses as a
     * SIP participant, and XMPP otherwise.
     */
    fun sendIm(buddy: Buddy) {
        val bundle = Bundle()
        val list = ArrayList<String>()
        val buddyKey: String = buddy.buddyKey
        list.add(buddyKey)
        bundle.putStringArrayList("BUDDY_IDS", list)
        val chatType = if (Participant(buddyKey).type == EAccountType.Sip) ChatType.SIP else ChatType.XMPP
        bundle.putInt("CONVERSATION_TYPE", chatType.typeId)
        this.firePresenterEvent(Events.SHOW_CONVERSATION, bundle)
    }

    /**
     * Uses the account returned for ACTIVE_SMS; when there is none, nothing is sent and no event
     * fires.
     */
    fun sendSms(phoneNumber: PhoneNumber?) {
        if (phoneNumber == null) {
            Log.e("BuddyTabPresenter", "sendSms - unexpected case: phoneNumber is null")
            return
        }
        val account = accounts.getAccount(AccountsFilter.ACTIVE_SMS)

        if (null != account) {
            val bundle = Bundle()
            bundle.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account.identifier)
            val list = ArrayList<String>()
            if (account.type == EAccountType.SmsApi) {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
                //For SMS-API the account's dial plan is applied to the number
                phoneNumber.number = DialPlanHelper.applyDialPlan(phoneNumber.number, account)
                list.add(ImpsUtils.getSanitizedSMSNumber(phoneNumber, account))
            } else {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
                list.add(ImpsUtils.getSanitizedSMSNumber(phoneNumber, account))
            }
            bundle.putStringArrayList("SMS_NUMBERS", list)
            this.firePresenterEvent(Events.SHOW_CONVERSATION, bundle)
        }
    }

    /**
     * True whenever any primary account exists, whatever its type.
     */
    val hasPrimarySipAccount get() = accounts.primaryAccount != null
    fun isAudioCallOptionVisible(buddy: Buddy) = ChooseNumberOfBuddyPresenter.getNumbers(buddy).isNotEmpty()
    /**
     * The checks short-circuit, so canUseVideoWithAccount is only called once a primary account is
     * known to exist.
     */
    fun isVideoCallOptionVisible(buddy: Buddy) = ChooseNumberOfBuddyPresenter.getNumbers(buddy).isNotEmpty()
            && hasPrimarySipAccount
            && canUseVideoWithAccount(accounts.primaryAccount)

    /**
     * Branches on how many numbers the buddy has: none gives a log and a toast, one acts at once,
     * and more than one stores the action and buddy and asks the view for a dialog. For example, a
     * SipBuddy with three numbers and VIDEO_CALL fires SHOW_CHOOSE_NUMBER_SIP_DIALOG.
     */
    fun chooseNumberForAction(buddy: Buddy, action: LongPressMenuAction) {
        val numbers = ChooseNumberOfBuddyPresenter.getNumbers(buddy)
        when {
            numbers.isEmpty() -> {
                Log.e("BuddyTabPresenter", "chooseNumberForAction $action - unexpected case: buddy has no phone numbers")
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPhoneNumberUnavailable))
            }
            numbers.size == 1 -> {
                if (action == LongPressMenuAction.SEND_SMS) {
                    // With a single number, SEND_SMS converts it to a PhoneNumber; every other
                    // action goes to makeCall with the raw string.
                    sendSms(ChooseNumberOfBuddyPresenter.getPhoneNumber(numbers.first(), buddy))
                } else {
                    makeCall(buddy, numbers.first(), action)
                }
            }
            numbers.size > 1 -> {
                longPressMenuAction = action
                longPressMenuBuddy = buddy
                firePresenterEvent(if (buddy is XmppBuddy) Events.SHOW_CHOOSE_NUMBER_XMPP_DIALOG else Events.SHOW_CHOOSE_NUMBER_SIP_DIALOG, buddy)
            }
        }
    }

    /**
     * The display name comes from the formatters current at call time. VIDEO_CALL places a video
     * call, and every other action places an audio call, both on the primary account.
     */
    fun makeCall(buddy: Buddy, number: String?, type: LongPressMenuAction) {
        if (number.isNullOrBlank()) {
            Log.e("BuddyTabPresenter", "makeCall - unexpected case: number is null or blank!")
            return
        }
        val displayName = formatNameForDisplay(buddy, xmppBuddyNameFormatterHolder.current, sipBuddyNameFormatterHolder.current).toString()
        val isSucceed = when (type) {
            LongPressMenuAction.VIDEO_CALL -> phoneCtrl.callVideo(
                number,
                accounts.primaryAccount,
                displayName
            )
            else -> phoneCtrl.call(
                number,
                accounts.primaryAccount,
                displayName
            )
        }
        // When the call is refused, the phone controller's last error description is shown as a
        // long toast, but only while the app is in the foreground.
        if (!isSucceed) {
            val description = phoneCtrl.getLastError().description
            toaster.toastLongWhenInForeground(description)
        }
    }

    fun getBuddyRequestItems() = buddyRequests.buddyRequestsList
    /**
     * The request list shows as soon as there is one request, but the accept-all and decline-all
     * buttons need at least two.
     */
    fun isBuddyRequestRecyclerContainerVisible() = getBuddyRequestItems().size > 0
    fun isBuddyRequestButtonsContainerVisible() = getBuddyRequestItems().size > 1

    /**
     * Emitting a new filter makes both item streams recompute after their debounce.
     */
    fun subFilterChanged(buddyAvailability: BuddyAvailability) = buddyAvailabilityProcessor.onNext(buddyAvailability)

    // Only buddy rows can be deleted; XMPP buddies additionally need their account to be registered
    private fun canDeleteActiveItemInGroupAdapter(baseItemForGroupAdapter: BuddyGroupAdapter.BaseItemForGroupAdapter): Boolean {
        return when (baseItemForGroupAdapter) {
            is BuddyGroupAdapter.BaseItemForGroupAdapter.GroupItem -> false
            is BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem -> {
                val buddy = baseItemForGroupAdapter.buddy
                when (buddy) {
                    is XmppBuddy -> {
                        // An XMPP buddy whose account is no longer found cannot be deleted, and
                        // neither can one whose account is not Registered.
                        val account = accounts.getAccount(buddy.key.accountIdentifier) ?: return false
                        return account.state == ERegistrationState.Registered
                    }
                    else -> true
                }
            }
            BuddyGroupAdapter.BaseItemForGroupAdapter.LastItem -> false
            BuddyGroupAdapter.BaseItemForGroupAdapter.EmptyItem -> false
        }
    }

    /**
     * Returns right away because the processor always holds a current value.
     */
    fun getBuddyAvailability() = buddyAvailabilityProcessor.blockingFirst()

    /**
     * Any of the six sources emitting triggers a rebuild. The debounce on the computation
     * scheduler turns a burst of changes within 200 ms into one rebuild that uses the latest
     * values.
     */
    fun getGroupViewItems(): Flowable<List<BuddyGroupAdapter.BaseItemForGroupAdapter>> =
        combineLatest(
            pushToTalk.isOneToOneEnabledFlowable,
            xmppBuddies.buddiesFlowable,
            sipBuddies.buddiesFlowable,
            buddyAvailabilityProcessor,
            xmppBuddyNameFormatterHolder.flowable,
            sipBuddyNameFormatterHolder.flowable,
        )
        .observeOn(Schedulers.computation())
        .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
        .map { (isOneToOnePttEnabled, xmppBuddyList, sipBuddyList, buddyAvailability, xmppBuddyNameFormatter, sipBuddyNameFormatter) ->
            val res: MutableList<BuddyGroupAdapter.BaseItemForGroupAdapter> = mutableListOf()
            // XMPP and SIP buddies are merged, kept only if they pass the availability filter, and
            // dropped if they belong to a team.
            val buddies: List<Buddy> = (xmppBuddyList + sipBuddyList)
                .filter { buddy: Buddy ->
                    accept(buddyAvailability, buddy)
                }
                .filter { buddy: Buddy ->
                    !teams.isBuddyFromTeam(buddy)
                }
            // XMPP buddies are grouped by organization, all other buddies share one group
            val groups = buddies.groupBy { buddy: Buddy ->
                when (buddy) {
                    is XmppBuddy -> if (buddy.vCard.organization.isNullOrEmpty()) {
                        // A missing or empty organization puts the XMPP buddy in the shared Others
                        // group.
                        context.getString(R.string.tOthers)
                    } else {
                        // The organization cannot be null here because the isNullOrEmpty check
                        // just failed.
                        buddy.vCard.organization!!
                    }
                    else -> context.getString(R.string.tSwitchToBuddies)
                }
            }
            // Groups are ordered by their name string and buddies within a group by getSortKey.
            // For example, expanded "Acme" with two buddies and collapsed "Others" give GroupItem
            // Acme, two children, GroupItem Others, then LastItem.
            groups.toList()
                .sortedBy { (first, _) -> first }.forEach { (group: String, buddies1: List<Buddy>) ->
                    val buddyItems = buddies1.sortedBy { buddy: Buddy ->
                        getSortKey(buddy, xmppBuddyNameFormatter, sipBuddyNameFormatter)
                    }.map { buddy: Buddy ->
                        val isOneToOnePttEnabled = isOneToOnePttEnabled && buddy is XmppBuddy
                        // One-to-one push-to-talk shows only for XMPP buddies, and only while the
                        // feature is enabled.
                        BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem(
                            buddy.chatParticipantKey,
                            Avatar.of(buddy),
                            buddy.presence.status.iconResourceId,
                            formatNameForDisplayAndSignifySortOrder(buddy, xmppBuddyNameFormatter, sipBuddyNameFormatter),
                            buddy.presence.getPresenceNote(context),
                            isOneToOnePttEnabled
                        ).also {
                            // The buddy object is attached to the row so that later handlers, such
                            // as canDeleteActiveItemInGroupAdapter, can read it back from the
                            // item.
                            it.buddy = buddy
                        }
                    }
                    val item = BuddyGroupAdapter.BaseItemForGroupAdapter.GroupItem(group, buddyItems)
                    res += item
                    // Expansion is keyed by the group's display name, so a group keeps its state
                    // only while its name stays the same.
                    if (groupedAdapterState.expandedGroups.contains(group)) {
                        res += item.buddyItems
                    }
                }
            // A non-empty list ends with LastItem; when no group is left, the list holds only
            // EmptyItem.
            if (res.isNotEmpty()) {
                res += BuddyGroupAdapter.BaseItemForGroupAdapter.LastItem
            } else {
                res += BuddyGroupAdapter.BaseItemForGroupAdapter.EmptyItem
            }
            // Returned as a read-only copy, which the following doOnNext caches in
            // groupedAdapterState before subscribers see it.
            res.toList()
        }
        .doOnNext { groupedAdapterState.cachedItems = it }

    override fun onSubscribe() {
        super.onSubscribe()
        // The observer is held by a field of this presenter, so the weak reference stays reachable
        // until onUnsubscribe detaches it.
        buddyRequests.buddyRequestNumberObservable.attachWeakObserver(mBuddyRequestNumberObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        buddyRequests.buddyRequestNumberObservable.detachObserver(mBuddyRequestNumberObserver)
    }

    /**
     * Uses the same sources as getGroupViewItems plus the search query, so typing rebuilds only
     * this stream.
     */
    fun getFlatListItems(): Flowable<BuddyFlatListAdapter.ListData> = combineLatest(
        pushToTalk.isOneToOneEnabledFlowable,
        xmppBuddies.buddiesFlowable,
        sipBuddies.buddiesFlowable,
        buddyAvailabilityProcessor,
        xmppBuddyNameFormatterHolder.flowable,
        sipBuddyNameFormatterHolder.flowable,
        searchProcessor,
    )
        .observeOn(Schedulers.computation())
        .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
        .map { (isOneToOnePttEnabled, xmppBuddyList, sipBuddyList, buddyAvailability, xmppBuddyNameFormatter, sipBuddyNameFormatter, searchKeyword) ->
            val decodeColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))
            // The brand tint is read again on every emission and used to colour the parts of names
            // that match the query.
            val qf = QueryFilter(PackedColor(decodeColor))
            val parts = QueryFilter.getQueryTokens(searchKeyword)
            // Search matching runs on the plain display name, while the row shows the sort-order
            // variant with the matches coloured.
            val buddies: List<Buddy> = (xmppBuddyList + sipBuddyList)
                .filter { buddy: Buddy ->
                    accept(buddyAvailability, buddy)
                }
                .filter { buddy: Buddy ->
                    !teams.isBuddyFromTeam(buddy)
                }
                .filter { buddy: Buddy ->
                    qf.isMatch(formatNameForDisplay(buddy, xmppBuddyNameFormatter, sipBuddyNameFormatter), parts)
                }
            // When colorizeMatches returns null, the row text is empty. The sort key is stored on
            // each item so it can order the list and build the sections.
            val res: List<BuddyFlatListAdapter.BaseItem.BuddyItem> = buddies.map { buddy: Buddy ->
                val matchingBuddy = qf.colorizeMatches(
                    formatNameForDisplayAndSignifySortOrder(buddy, xmppBuddyNameFormatter, sipBuddyNameFormatter),
                    parts
                ) ?: ""
                val isOneToOnePttEnabled = isOneToOnePttEnabled && buddy is XmppBuddy
                BuddyFlatListAdapter.BaseItem.BuddyItem(
                    buddy.chatParticipantKey,
                    Avatar.of(buddy),
                    buddy.presence.status.iconResourceId,
                    matchingBuddy,
                    buddy.presence.getPresenceNote(context),
                    isOneToOnePttEnabled
                ).also {
                    it.buddy = buddy
                    it.sortKey = getSortKey(buddy, xmppBuddyNameFormatter, sipBuddyNameFormatter)
                }
            }.sortedBy { buddyItem ->
                buddyItem.sortKey
            }
            // Sections are built from the sorted keys of the buddy rows only, so the trailing
            // LastItem has no section entry; an empty result gives EmptyItem with empty sections.
            if (res.isNotEmpty()) {
                val list = res + listOf<BuddyFlatListAdapter.BaseItem>(BuddyFlatListAdapter.BaseItem.LastItem)
                BuddyFlatListAdapter.ListData(list, Sections(res.map { it.sortKey }))
            } else {
                BuddyFlatListAdapter.ListData(listOf(BuddyFlatListAdapter.BaseItem.EmptyItem), Sections(listOf()))
            }
        }
        .doOnNext { flatListAdapterState.cachedData = it }
        .doOnNext {
            // Fired after cachedData is replaced, so the view reads the fresh list when it updates
            // visibility.
            firePresenterEvent(Events.SETUP_VISIBILITY)
        }

    /**
     * XMPP and SIP buddies are sorted by their formatter's sorting name; other Buddy subtypes get
     * an empty key.
     */
    internal fun getSortKey(buddy: Buddy, xmppBuddyNameFormatter: XmppBuddyNameFormatter, sipBuddyNameFormatter: SipBuddyNameFormatter) = when (buddy) {
        is XmppBuddy -> xmppBuddyNameFormatter.formatNameForSorting(buddy).toString()
        is SipBuddy -> sipBuddyNameFormatter.formatNameForSorting(buddy).toString()
        else -> ""
    }

    /**
     * The identity uses the raw JID and the current XMPP display name. The permission helper is
     * asked for RECORD_AUDIO, with tPermissionMicrophone as its prompt text.
     */
    fun startOneAtOnePtt(xmppBuddy: XmppBuddy) {
        val xmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current
        val displayName = xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
        val identity = PttIdentity(
            PttIdentity.Type.Xmpp,
            xmppBuddy.key.jid.rawValue,
            displayName
        )

        val text = getString(R.string.tPermissionMicrophone)
        mLazy.permissionHelper.executeDependingOnPermission(Manifest.permission.RECORD_AUDIO, {
            pttConversations.openDialogForOneToOne(identity)
        }, {
            pttConversations.openDialogForOneToOne(identity)
        }, 303, text)
    }

}

private const val TAG = "BuddyTabPresenter"

/**
 * Picks the formatter by buddy type and returns its sort-order form of the name; any other Buddy
 * subtype gets an empty name.
 */
internal fun formatNameForDisplayAndSignifySortOrder(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter
): CharSequence {
    return when (buddy) {
        is XmppBuddy -> xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
        is SipBuddy -> sipBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
        else -> ""
    }
}

/**
 * Gives the plain display name that search matching and call display names use; any other Buddy
 * subtype gets an empty name.
 */
internal fun formatNameForDisplay(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter
): CharSequence {
    return when (buddy) {
        is XmppBuddy -> xmppBuddyNameFormatter.formatNameForDisplay(buddy)
        is SipBuddy -> sipBuddyNameFormatter.formatNameForDisplay(buddy)
        else -> ""
    }
}
