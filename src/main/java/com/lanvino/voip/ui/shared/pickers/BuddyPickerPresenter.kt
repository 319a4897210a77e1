/*
 * Builds the filtered, sorted and sectioned buddy list for a picker screen and holds the state
 * that the picker's adapter shares. The XMPP and SIP buddy streams, the availability filter, both
 * name formatters, a seed participant key and a debounced search query are combined. The
 * combination is mapped on the computation scheduler into a ListData of Items sorted by sort key.
 * That stream is replayed to every subscriber and also written into adapterState.cachedData.
 * cleanSlate resets the class filter, excluded keys, selection and search before each use of the
 * picker. visibleLayout and isIndexerVisible derive UI state from the same query and data.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.compareNames
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.Optional
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

private const val TAG = "BuddyPickerPresenter"

/**
 * Picks the formatter by concrete buddy type; buddies that are neither XMPP nor SIP get an empty
 * name.
 */
internal fun getName(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter,
): CharSequence = when (buddy) {
    is XmppBuddy -> xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
    is SipBuddy -> sipBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(buddy)
    else -> ""
}

/**
 * Same dispatch as getName but for the sort string; the SIP formatter's result is turned into a
 * String, and other buddy types sort with an empty key.
 */
internal fun getSortKey(
    buddy: Buddy,
    xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    sipBuddyNameFormatter: SipBuddyNameFormatter,
): String = when (buddy) {
    is XmppBuddy -> xmppBuddyNameFormatter.formatNameForSorting(buddy)
    is SipBuddy -> sipBuddyNameFormatter.formatNameForSorting(buddy).toString()
    else -> ""
}

class BuddyPickerPresenter : AbstractPresenter() {

    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    private val chatApi: ChatApi
        get() = BriaGraph.chatApi

    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver

    val branding: Branding
        get() = BriaGraph.branding

    val teams: TeamsModule
        get() = BriaGraph.teams

    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder

    private val sipBuddyNameFormatterHolder: SipBuddyNameFormatterHolder
        get() = BriaGraph.sipBuddyNameFormatterHolder

    enum class ShowInUI {
        EmptyNoBuddies,
        EmptyNoMatches,
        Recycler,
    }

    /**
     * Only the constructor properties take part in data-class equals and hashCode. The adapter's
     * diff therefore ignores sortKey and buddy, and a change that leaves the displayed fields
     * unchanged produces no row update.
     */
    data class Item(
            val buddyKey: ChatParticipantKey,
            val avatar: Avatar,
            val presenceIcon: Int,
            val presenceIconContentDescription: Int,
            val teamBuddy: Boolean,
            val nameForDisplay: CharSequence,
            val presenceText: String
    ) {

        /**
         * Both lateinit fields are set in the apply block right after construction, before the
         * Item leaves the data mapping.
         */
        lateinit var sortKey: String
        lateinit var buddy: Buddy
    }

    /**
     * sections is built from the items' sort keys in list order, so section positions line up with
     * item positions.
     */
    class ListData(
        val items: List<Item>,
        val sections: Sections
    )

    /**
     * One mutable instance is shared with the adapter. The presenter replaces cachedData on each
     * emission, and the adapter reads selectedBuddies whenever a row binds.
     */
    class AdapterState(
        var cachedData: ListData,
        var selectedBuddies: MutableSet<Buddy>
    )

    /**
     * When present, only buddies whose runtime class equals this class exactly are listed;
     * subclasses do not pass.
     */
    private var buddyClass: Optional<Class<out Buddy>> = Optional.missing()

    private val firstSelectedBuddyProcessor = BehaviorProcessor.createDefault<Optional<Buddy>>(Optional.missing())

    /**
     * Serialized so onNext may be called from any thread. The default All means blockingFirst
     * returns at once, without waiting.
     */
    private val buddyAvailabilityProcessor: FlowableProcessor<BuddyAvailability> = BehaviorProcessor.createDefault(BuddyAvailability.All).toSerialized()

    fun getBuddyAvailability(): BuddyAvailability {
        return buddyAvailabilityProcessor.blockingFirst()
    }

    fun setOnlineStatusFilter(buddyAvailability: BuddyAvailability) {
        buddyAvailabilityProcessor.onNext(buddyAvailability)
    }

    /**
     * These keys are left out of the list, and the first one also fixes the account that every
     * listed buddy must belong to.
     */
    private var alreadyPresentParticipantKeys: List<String> = emptyList()

    val isNetworkAvailable: Boolean
        get() {
            return networkStateReceiver.activeNetworkEvent.hasNetwork
        }

    /**
     * Starts as an empty query, which counts as "no search" for visibleLayout and
     * isIndexerVisible.
     */
    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault<String>("").toSerialized()

    val searchQuery: String
        get() {
            return searchProcessor.blockingFirst()
        }

    fun setSearchQuery(queryForSearch: String) {
        searchProcessor.onNext(queryForSearch)
    }

    val isIndexerVisible: Flowable<Boolean>
        get() {
            // The section indexer is shown only while the raw query is empty, for example not
            // while "a" is typed.
            return searchProcessor
                .map { queryForSearch -> queryForSearch.isEmpty() }
        }

    // cached state
    var adapterState: AdapterState = AdapterState(ListData(emptyList(), Sections(emptyList<String>())), LinkedHashSet())

    /**
     * Called before each use of the picker, so previously picked buddies, the cached list and the
     * search text do not carry over.
     */
    fun cleanSlate(buddyClass: Optional<Class<out Buddy>>, alreadyPresentParticipantKeys: List<String>?, maxNumberOfSelectedBuddies: Int?) {
        adapterState = AdapterState(ListData(emptyList(), Sections(emptyList<String>())), LinkedHashSet())
        firstSelectedBuddyProcessor.onNext(Optional.missing())
        this.buddyClass = buddyClass
        // A null list of present keys becomes empty, so nothing is excluded and the seed comes
        // only from the first selected buddy.
        this.alreadyPresentParticipantKeys = if (alreadyPresentParticipantKeys == null) emptyList() else alreadyPresentParticipantKeys
        searchProcessor.onNext("")
        // The Elvis operator binds looser than minus, so a given limit is used as is. Without one,
        // the limit is 10 minus the present keys; for example, 3 present keys give 7.
        this.maxNumberOfSelectedBuddies = maxNumberOfSelectedBuddies ?: 10 - this.alreadyPresentParticipantKeys.size
    }

    var maxNumberOfSelectedBuddies = 1
        private set

    val visibleLayout: Flowable<ShowInUI>
        get() {
            // The cached list is emitted first so a layout can be chosen at once, because the data
            // stream cannot emit before the 300 ms debounce of the initial query.
            val dataWithInitialStateFromCache = data.startWith(adapterState.cachedData)

            return Flowables.combineLatest<String, ListData>(searchProcessor, dataWithInitialStateFromCache)
                    .observeOn(Schedulers.computation())
                    .map { (q, data) ->

                        if (!data.items.isEmpty())
                            // Any items show the list. No items with an empty query, for example,
                            // gives EmptyNoBuddies, while no items for "xy" gives EmptyNoMatches.
                            // q is the undebounced query, so it can run up to 300 ms ahead of the
                            // data it is paired with.
                            ShowInUI.Recycler
                        else if (q.isEmpty() && data.items.isEmpty())
                            ShowInUI.EmptyNoBuddies
                        else
                            ShowInUI.EmptyNoMatches
                    }
        }

    // data the picker, can be used "unsubscribed" -> on subscribe internally replays last emitted item
    val data: Flowable<ListData>

    /**
     * Existing participants take priority: with keys already present, the first of them is the
     * seed, whatever buddy was selected first.
     */
    private val seedParticipantKeyFlowable: Flowable<Optional<String>>
        get() = firstSelectedBuddyProcessor.map { firstSelectedBuddy ->
            if (!alreadyPresentParticipantKeys.isEmpty()) {
                Optional.strict(alreadyPresentParticipantKeys.first())
            } else {
                Optional.fromNullable(firstSelectedBuddy.asNullable()?.buddyKey)
            }
        }

    /**
     * Null clears the seed, so buddies from every account are listed again.
     */
    fun setFirstSelectedBuddy(buddy: Buddy?) {
        firstSelectedBuddyProcessor.onNext(Optional.fromNullable(buddy))
    }

    init {

        // Repeated values are dropped before the debounce, and only a query left unchanged for 300
        // ms reaches the data pipeline.
        val debouncedQueryFlowable = searchProcessor
                .distinctUntilChanged()
                .debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())

        // combineLatest emits only after every source has emitted once; afterwards any change,
        // such as a presence update or a new query, rebuilds the whole list.
        this.data = combineLatest(
                xmppBuddies.buddiesFlowable,
                sipBuddies.buddiesFlowable,
                buddyAvailabilityProcessor,
                xmppBuddyNameFormatterHolder.flowable,
                sipBuddyNameFormatterHolder.flowable,
                seedParticipantKeyFlowable,
                debouncedQueryFlowable)
                .onBackpressureLatest()
                .observeOn(Schedulers.computation())
                .map { (xmppBuddyCollection, sipBuddyCollection, buddyAvailability, xmppBuddyNameFormatter, sipBuddyNameFormatter, seedParticipantKey, searchQuery) ->
                    PerfLog.logR("BuddyPickerPresenter.data") {
                        val queryFilter = QueryFilter(branding.colorBrandTint)
                        // The query is split into tokens; matching and highlighting both use the
                        // same tokens.
                        var tokens = QueryFilter.getQueryTokens(searchQuery)

                        // Filters run in order: availability, exact buddy class, keys already
                        // present, account of the seed, then name against the query tokens.
                        val buddies = (xmppBuddyCollection + sipBuddyCollection)
                                .filter { accept(buddyAvailability, it) }
                                .filter { buddy -> !buddyClass.hasValue || buddyClass.value == buddy.javaClass }
                                .filter { buddy -> !alreadyPresentParticipantKeys.contains(buddy.buddyKey) }
                                .filter {
                                    // Without a seed, every account passes; otherwise only buddies
                                    // whose new-style key yields the same account as the seed key
                                    // are kept.
                                    !seedParticipantKey.hasValue
                                            || BuddyKeyUtils.getAccountFromNewBuddyKey(seedParticipantKey.value) == BuddyKeyUtils.getAccountFromNewBuddyKey(BuddyKeyUtils.getNewBuddyKey(it))
                                }
                                .filter { queryFilter.isMatch(getName(it, xmppBuddyNameFormatter, sipBuddyNameFormatter), tokens) }
                                .map {
                                    Item(
                                            buddyKey = it.chatParticipantKey,
                                            avatar = Avatar.of(it),
                                            presenceIcon = it.presence.status.iconResourceId,
                                            presenceIconContentDescription = it.presence.status.stringResource,
                                            teamBuddy = teams.isBuddyFromTeam(it),
                                            nameForDisplay = run {
                                                // Matched tokens are colored with the brand tint; a
                                                // null result becomes an empty name.
                                                queryFilter.colorizeMatches(getName(it, xmppBuddyNameFormatter, sipBuddyNameFormatter), tokens) ?: ""
                                            },
                                            presenceText = it.presence.getPresenceNote(context)
                                    ).apply {
                                        buddy = it
                                        sortKey = getSortKey(it, xmppBuddyNameFormatter, sipBuddyNameFormatter)
                                    }
                                }
                                .sortedWith(Comparator { a, b ->
                                    compareNames(a.sortKey, b.sortKey)
                                })
                        // Sorting happens before this step, so the sections see the sort keys in
                        // display order.
                        ListData(
                            items = buddies,
                            sections = Sections(buddies.asSequence().map(Item::sortKey))
                        )
                    }
                }
                .doOnNext { }
                .doOnNext { value -> adapterState.cachedData = value }
                .replay(1)
                .refCount()
    }

    fun shouldSubmit(item: BuddyPickerPresenter.Item): Boolean {
        // Returns true when chatApi reports that the picked buddy's key is not group-chat capable.
        return !chatApi.isGroupChatCapable(BuddyKeyUtils.getNewBuddyKey(item.buddy))
    }


}
