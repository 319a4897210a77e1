/*
 * Builds the invite picker's list and keeps the chosen buddies by key. The list combines the
 * buddies, the availability filter, the room's member addresses, the name formatter and the search
 * text. Each filter input is a serialized behaviour processor with a default value, so a list
 * appears once buddies and formatter emit, and it is rebuilt when any input changes. Each list
 * built is also stored in adapterState. The adapter takes that state object at construction.
 * setSelectedBuddies swaps the object, and an adapter created earlier keeps the old one.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.compareNames
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Picks XMPP buddies to invite to a chat room: the room's members are left out, the list follows
 * the availability filter and the search text, and the selection is kept by buddy key.
 */
class ChatRoomMembersPickerPresenter : AbstractPresenter() {

    enum class Event : IPresenterEventTypeEnum

    sealed class Item {
        data class Buddy(
            val buddyKey: XmppChatParticipantKey,
            val avatar: Avatar,
            val presenceIcon: Int,
            val presenceIconContentDescription: Int,
            val nameForDisplay: CharSequence,
            val presenceText: String
        ) : Item() {
            /**
             * These fields sit outside the data-class constructor, so equality, and therefore the
             * diff, ignores them. Both are set right after construction in dataFlowable.
             */
            lateinit var sortKey: String
            lateinit var buddy: XmppBuddy
        }
    }

    class ListData(
        val items: List<Item.Buddy>,
        val sections: Sections
    )

    /**
     * Shared by presenter and adapter. cachedData is overwritten with each new list. The selection
     * set is mutable, so toggling a buddy changes it in place.
     */
    class AdapterState(
        var cachedData: ListData,
        val selectedBuddies: MutableSet<XmppChatParticipantKey>
    )

    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver
    private val branding: Branding
        get() = BriaGraph.branding
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder

    /**
     * The LinkedHashSet keeps selected keys in the order they were added.
     */
    var adapterState = AdapterState(ListData(emptyList(), Sections(emptyList<String>())), LinkedHashSet())
        private set

    /**
     * Serialized, so onNext may come from any thread. The value starts at All.
     */
    private val buddyAvailabilityProcessor: FlowableProcessor<BuddyAvailability> =
        BehaviorProcessor.createDefault(BuddyAvailability.All).toSerialized()
    private val chatRoomMembersProcessor: FlowableProcessor<Set<String>> =
        BehaviorProcessor.createDefault(emptySet<String>()).toSerialized()
    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()

    /**
     * blockingFirst returns at once, because a behaviour processor created with a default always
     * holds a current value.
     */
    val buddyAvailability: BuddyAvailability
        get() = buddyAvailabilityProcessor.blockingFirst()

    fun setOnlineStatusFilter(buddyAvailability: BuddyAvailability) {
        buddyAvailabilityProcessor.onNext(buddyAvailability)
    }

    /** The room's members (addresses); they are not offered. */
    fun setChatRoomsMembers(members: Set<String>) {
        chatRoomMembersProcessor.onNext(members)
    }

    /** Starts the selection from these buddy keys. */
    fun setSelectedBuddies(buddyKeys: List<String>) {
        // Matches the given strings against each buddy's buddyKey, but stores that buddy's key.
        // Strings that match no known buddy are dropped. The cached list is kept.
        adapterState = AdapterState(adapterState.cachedData, LinkedHashSet(
            xmppBuddies.allBuddies.filter { buddyKeys.contains(it.buddyKey) }.map { it.key }))
    }

    /**
     * Listed in allBuddies order, not selection order. A selected key with no current buddy yields
     * nothing.
     */
    val selectedBuddies: List<XmppBuddy>
        get() = xmppBuddies.allBuddies.filter { adapterState.selectedBuddies.contains(it.key) }

    val searchQuery: String
        get() = searchProcessor.blockingFirst()

    fun setSearchQuery(query: String) {
        searchProcessor.onNext(query)
    }

    /** The alphabet indexer is shown only while no search text is entered. */
    fun isIndexerVisible(): Flowable<Boolean> = searchProcessor.map { it.isEmpty() }

    val isNetworkAvailable: Boolean
        get() = networkStateReceiver.activeNetworkEvent.hasNetwork

    /** The list; replays the last one to a new subscriber. */
    val dataFlowable: Flowable<ListData> = Flowables.combineLatest(
        xmppBuddies.buddiesFlowable,
        buddyAvailabilityProcessor,
        chatRoomMembersProcessor,
        xmppBuddyNameFormatterHolder.flowable,
        searchProcessor.distinctUntilChanged().debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
    ) { buddies, availability, members, formatter, query ->
        val queryFilter = QueryFilter(branding.colorBrandTint)
        // Upstream, repeated search text is dropped, and typing is debounced by 300 ms on the
        // computation scheduler, so a burst of keystrokes builds one list. The other inputs are
        // not delayed. The tokens are parsed once per list.
        val tokens = QueryFilter.getQueryTokens(query)
        // Filters in order: by availability, then by excluding buddies whose imAddress is in the
        // member set, then by a name match against the tokens. With empty search text, this keeps
        // every available non-member, provided isMatch accepts empty tokens.
        val items = buddies
            .filter { accept(availability, it) }
            .filter { !members.contains(it.imAddress) }
            .filter { queryFilter.isMatch(formatter.formatNameForDisplayAndSignifySortOrder(it), tokens) }
            .map { buddy ->
                Item.Buddy(
                    buddyKey = buddy.key,
                    avatar = Avatar.of(buddy),
                    presenceIcon = buddy.presence.status.iconResourceId,
                    presenceIconContentDescription = buddy.presence.status.stringResource,
                    nameForDisplay = queryFilter.colorizeMatches(formatter.formatNameForDisplayAndSignifySortOrder(buddy), tokens) ?: "",
                    presenceText = buddy.presence.getPresenceNote(context)
                ).apply {
                    // Set after construction because these fields are not constructor parameters.
                    this.buddy = buddy
                    sortKey = formatter.formatNameForSorting(buddy)
                }
            }
            .sortedWith(Comparator { a, b -> compareNames(a.sortKey, b.sortKey) })
        // Sections use the same sort keys, in sorted order, so section positions line up with the
        // rows. Downstream, only the latest list is kept under backpressure. Each list is saved to
        // adapterState.cachedData, and all subscribers share one computation, which replays the
        // last list to late subscribers.
        ListData(items, Sections(items.asSequence().map { it.sortKey }))
    }
        .onBackpressureLatest()
        .observeOn(Schedulers.computation())
        .doOnNext { adapterState.cachedData = it }
        .replay(1)
        .refCount()
}
