/*
 * Builds the list of phone book contacts that can still be added as favourites and keeps which of
 * them the user has picked. The data stream combines the contacts, the current favourite ids and
 * the debounced search text. Each result is cached in adapterState, so a screen that subscribes
 * again can show the last list at once instead of a progress state. visibleLayout turns each list
 * into the view to show, and addSelectedContactsToFavorites writes the picks held in adapterState.
 * cleanSlate resets the cache, the selection and the search text for a fresh open.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Picks phone book contacts to add to the favourites: the contacts that are not favourites yet,
 * all of them or those whose name matches the search text.
 */
class FavoritePickerPresenter : AbstractPresenter() {

    enum class ShowInUI {
        Progress,
        EmptyNoContacts,
        EmptyNoMatches,
        Recycler,
    }

    sealed class ListData(val items: List<AndroidContact>, val sections: Sections) {
        class Unfiltered(items: List<AndroidContact>, sections: Sections) : ListData(items, sections)
        class Filtered(
            items: List<AndroidContact>,
            sections: Sections,
            val queryFilter: QueryFilter,
            val queryTokens: QueryFilter.QueryTokens
        ) : ListData(items, sections)
    }

    /**
     * Mutable holder read by the list side: cachedData is overwritten with each new list, while
     * selectedContacts survives new lists and is only replaced in cleanSlate. The LinkedHashSet
     * keeps the picking order, so favourites are added in that order.
     */
    class AdapterState(
        var cachedData: ListData,
        var selectedContacts: MutableSet<AndroidContact>
    )

    private val androidContactsRepository: AndroidContactsRepository
        get() = BriaGraph.androidContactsRepository
    private val favoritesApi: FavoritesApiImpl
        get() = BriaGraph.favoritesApi
    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Starts with the empty string, so combineLatest and the indexer flag get a first value before
     * any search. Serialized so that onNext may be called from any thread.
     */
    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()

    /**
     * blockingFirst returns at once because the behaviour processor always holds a latest value.
     */
    var searchQuery: String
        get() = searchProcessor.blockingFirst()
        set(value) = searchProcessor.onNext(value)

    var adapterState = AdapterState(ListData.Unfiltered(emptyList(), Sections(emptyList<String>())), LinkedHashSet())
        private set

    /**
     * Set once a list has reached adapterState; visibleLayout uses it to choose between replaying
     * the cached list and showing progress first.
     */
    private var loaded = false

    /**
     * A fresh open: no selection, empty search text, no cached list.
     */
    fun cleanSlate() {
        adapterState = AdapterState(ListData.Unfiltered(emptyList(), Sections(emptyList<String>())), LinkedHashSet())
        loaded = false
        // If the text was already empty, distinctUntilChanged drops this value and no new list is
        // built.
        searchProcessor.onNext("")
    }

    /** The alphabet indexer is shown only while no search text is entered. */
    fun isIndexerVisible(): Flowable<Boolean> = searchProcessor.map { it.isEmpty() }

    /** The list; replays the last one to a new subscriber. */
    val data: Flowable<ListData> = Flowables.combineLatest(
        androidContactsRepository.contactsFlowable,
        favoritesApi.trackCurrentFavorites(),
        searchProcessor.distinctUntilChanged().debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
    )
        .onBackpressureLatest()
        .observeOn(Schedulers.computation())
        .map { (sortedAndroidContacts, favoriteIds, query) ->
            val candidates = sortedAndroidContacts.list.filter { !favoriteIds.contains(it.contactId.toInt()) }
            // Favourites are already removed from candidates at this point. For example, with
            // contacts Ann, Bob and Carl where Bob is a favourite, an empty query gives Ann and
            // Carl with sections built from their sort names.
            if (query.isEmpty()) {
                ListData.Unfiltered(candidates, Sections(candidates.asSequence().map { it.nameForSorting }))
            } else {
                // Matching uses the display name while the sections use the sort name. The filter
                // and its tokens are kept in the Filtered result, so the list side can reuse the
                // same match.
                val queryFilter = QueryFilter(branding.colorBrandTint)
                val tokens = QueryFilter.getQueryTokens(query)
                val items = candidates.filter { queryFilter.isMatch(it.nameForDisplay, tokens) }
                ListData.Filtered(items, Sections(items.asSequence().map { it.nameForSorting }), queryFilter, tokens)
            }
        }
        .doOnNext {
            // Runs before any subscriber of the replayed stream sees the value, so the cache and
            // the loaded flag are up to date when a list arrives.
            adapterState.cachedData = it
            loaded = true
        }
        .replay(1)
        .refCount()

    /** Progress until the first list, then the list or why it is empty. */
    val visibleLayout: Flowable<ShowInUI>
        get() = (if (loaded) data.startWith(adapterState.cachedData) else data)
            .map {
                // Order matters: a non-empty list always wins. An empty unfiltered list means no
                // contacts are left to add; an empty filtered list means the search matched
                // nothing.
                when {
                    it.items.isNotEmpty() -> ShowInUI.Recycler
                    it is ListData.Unfiltered -> ShowInUI.EmptyNoContacts
                    else -> ShowInUI.EmptyNoMatches
                }
            }
            .startWith(if (loaded) emptyList() else listOf(ShowInUI.Progress))

    /**
     * Puts every selected contact into the favourites; true when there was a selection to add.
     */
    fun addSelectedContactsToFavorites(): Boolean {
        val selected = adapterState.selectedContacts.toList()
        // The contact id is narrowed to Int, as in the favourite-id filter, so ids are written in
        // the same form they are compared in.
        selected.forEach { favoritesApi.ensureInFavorites(it.contactId.toInt(), it.nameForDisplay.toString()) }
        // The flag comes from the same snapshot that was written, so it is false only when nothing
        // was selected.
        return selected.isNotEmpty()
    }
}
