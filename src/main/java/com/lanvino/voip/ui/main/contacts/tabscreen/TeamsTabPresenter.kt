/*
 * Builds the rows of a contacts tab that shows only team buddies. It combines the buddy stream, an
 * availability filter, debounced search text, a name formatter and a query filter into sorted,
 * highlighted rows with index sections. Search text and availability are pushed into behavior
 * processors, which feed the combined stream. Each result from data is cached in
 * listDataProcessor, where listData and textVisible read it.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class TeamsTabPresenter : AbstractPresenter() {

    data class Item(
            val buddyKey: XmppChatParticipantKey,
            val presenceIcon: Int,
            val nameForDisplay: CharSequence,
            val presenceText: String
    ) {
        /**
         * Set through apply right after construction in data, so reading it earlier throws. Being
         * outside the constructor, it is left out of equals, hashCode and copy.
         */
        lateinit var buddy: XmppBuddy
    }

    class ListData(var items: List<Item>, val sections: Sections)

    class SelectionData(var selectedBuddy: XmppChatParticipantKey?)

    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val teams: TeamsModule get() = BriaGraph.teams
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val queryFilter: Observable<QueryFilter> get() = BriaGraph.queryFilter

    /**
     * These start with empty search text and All, so the combineLatest in data can emit before any
     * user input.
     */
    private val searchStringProcessor: BehaviorProcessor<String> = BehaviorProcessor.createDefault("")
    private val buddyFilterTypeProcessor: BehaviorProcessor<BuddyAvailability> = BehaviorProcessor.createDefault(BuddyAvailability.All)
    private var listDataProcessor: BehaviorProcessor<ListData> = BehaviorProcessor.createDefault(ListData(listOf(), Sections(listOf())))
    val selectionData: SelectionData = SelectionData(null)

    /**
     * The !! holds because the processor is created with a default value and only ever receives
     * non-null values.
     */
    val buddyAvailability: BuddyAvailability
        get() = buddyFilterTypeProcessor.value!!

    fun buddyAvailabilityChanged(buddyAvailability: BuddyAvailability) {
        buddyFilterTypeProcessor.onNext(buddyAvailability)
    }

    fun search(text: String) {
        searchStringProcessor.onNext(text)
    }

    /**
     * Each access builds a new debounced chain. Typing "a" then "ab" within 100 ms yields tokens
     * only for "ab", and even the initial empty text waits 100 ms.
     */
    private val queryTokens: Flowable<QueryFilter.QueryTokens>
        get() = searchStringProcessor.debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation()).map { QueryFilter.getQueryTokens(it) }

    /**
     * Returns at once, because the processor always holds a value: the empty default until data
     * has been subscribed and has emitted.
     */
    val listData: ListData
        get() = listDataProcessor.blockingFirst()

    /**
     * Rows are kept only if the buddy is on a team, passes the availability filter and its display
     * name matches the tokens. They are then sorted by sorting name. onBackpressureLatest drops
     * intermediate combinations when mapping falls behind.
     */
    val data: Flowable<ListData>
        get() = combineLatest(xmppBuddies.buddiesFlowable, buddyFilterTypeProcessor, queryTokens, xmppBuddyNameFormatterHolder.flowable, queryFilter.toFlowable(BackpressureStrategy.LATEST))
                .onBackpressureLatest()
                .observeOn(Schedulers.computation())
                .map { (buddies, availability, tokens, formatter, matchFilter) ->
                    val displayNames =
                            buddies
                                    .filter { teams.isBuddyFromTeam(it) }
                                    .filter { accept(availability, it) }
                                    .filter { matchFilter.isMatch(formatter.formatNameForDisplay(it), tokens) }
                                    .sortedBy { formatter.formatNameForSorting(it).toString() }
                                    .map {
                                        val bold = formatter.formatNameForDisplayAndSignifySortOrder(it)
                                        // colorizeMatches may return null, and the row then shows
                                        // an empty name.
                                        Item(it.key, it.presence.status.iconResourceId, matchFilter.colorizeMatches(bold, tokens) ?: "", it.presence.getPresenceNote(context))
                                                .apply { buddy = it }
                                    }
                    // Sections use the same sorting names in the same order as the items, so
                    // section positions line up with rows.
                    ListData(displayNames, Sections(displayNames.map {
                        formatter.formatNameForSorting(it.buddy).toString()
                    }))
                }
                .doOnNext { listDataProcessor.onNext(it) }

    /**
     * The search text is ignored in the map, but it triggers a re-emission on each keystroke,
     * before the debounced list catches up.
     */
    val textVisible: Flowable<Boolean>
        get() = Flowables.combineLatest(listDataProcessor, searchStringProcessor)
                .observeOn(Schedulers.computation())
                .map { (listData, _) ->
                    listData.items.isEmpty()
                }

    enum class Events : IPresenterEventTypeEnum
}
