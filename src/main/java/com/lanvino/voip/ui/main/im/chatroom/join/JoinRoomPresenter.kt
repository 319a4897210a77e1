/*
 * Builds the list of server chat rooms the user can still join, narrowed by a search string.
 * Search text enters through filterBy into a BehaviorSubject and is debounced and tokenized.
 * getData then combines it with the server room stream and the shared query filter. Each emission
 * drops rooms already in the local cache, sorts by name, keeps rooms whose name or description
 * matches and turns each one into an Item. Selection state lives in adapterState, which only
 * initialize replaces, and refreshing goes through updateList to the chat API.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.text.format.DateUtils

import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class JoinRoomPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum

    /**
     * Replaced only by initialize; the screen hands this same instance to its adapter and reads
     * selectedItems from it for the add action.
     */
    var adapterState = JoinRoomAdapter.State(); private set

    /**
     * Display row for one room; roomName carries the name with search matches highlighted, which
     * is why it is a CharSequence.
     */
    data class Item(val roomName: CharSequence, val createdText: String,
                    val description: String, val topic: String) {
        /**
         * Set right after construction in getData; being outside the constructor, it takes no part
         * in the data class equals or hashCode.
         */
        lateinit var localRoomInfo: LocalRoomInfo
    }

    /**
     * Starts as "" so combineLatest in getData has a search value at once; filterBy turns null
     * input into "".
     */
    private val searchStringSubject = BehaviorSubject.createDefault("")

    private val chatApi: ChatApi get() = BriaGraph.chatApi
    private val chatRoomRepo: ChatRepoImpl get() = BriaGraph.CHAT_REPO


    fun getSettings(): Settings = BriaGraph.settings
    private val queryFilter: Observable<QueryFilter> get() = BriaGraph.queryFilter

    fun getSearchString(): String = searchStringSubject.value ?: ""

    /**
     * Clears the search before replacing the adapter state, so a fresh screen starts with no
     * filter and no selection.
     */
    fun initialize() {
        filterBy("")
        adapterState = JoinRoomAdapter.State()
    }

    fun updateList() {
        chatApi.updateRoomList()
    }

    fun filterBy(searchString: String?) = searchStringSubject.onNext(searchString ?: "")

    fun getRoomInfoFor(localRoomInfo: LocalRoomInfo) {
        chatApi.chatRoomApi.getRoomInfo(localRoomInfo)
    }

    /**
     * Returns "" for a zero or negative time. A time from today shows only the clock time, and an
     * older one is rendered at whole-day resolution with the date shown.
     */
    private fun getCreatedText(creationTime: Long) : String {
        if (creationTime <= 0) return ""
        val relativeTime = if (DateUtils.isToday(creationTime))
            DateUtils.formatDateTime(context, creationTime, DateUtils.FORMAT_SHOW_TIME).toString()
        else
            DateUtils.getRelativeTimeSpanString(creationTime, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString()
        return context.getString(R.string.tChatRoomCreatedOnTime, relativeTime)
    }

    /**
     * Each access builds a new chain, and the 200 ms debounce means tokens are rebuilt only once
     * typing pauses.
     */
    private val queryTokens: Observable<QueryFilter.QueryTokens>
        get() = searchStringSubject
                .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { QueryFilter.getQueryTokens(it) }

    // Server rooms that are not cached yet, sorted and narrowed down by the current search
    fun getData() : Observable<List<Item>> {
        // combineLatest emits only after all three sources have emitted once, then on every
        // change. The extra 100 ms debounce folds bursts, such as a room list update arriving
        // alongside a token change, into one rebuild.
        return Observables.combineLatest(chatRoomRepo.serverRoomsRepo.roomsObservable,
                queryTokens, queryFilter)
                .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (rooms, queryTokens, queryFilter) ->
                    val srcList = rooms
                            .filter { !chatRoomRepo.cachedRoomsContainJid(it.jid) }
                            .sortedBy { it.name }

                    return@map srcList
                            .filter {
                                // A room stays if either its name or its description matches, but
                                // only the name is colorized below.
                                queryFilter.isMatch(it.name, queryTokens) ||
                                        queryFilter.isMatch(it.description, queryTokens)
                            }
                            .map {
                                // A null result from colorizeMatches falls back to "".
                                val colorizeMatches = queryFilter.colorizeMatches(it.name, queryTokens) ?: ""
                                val createdText = getCreatedText(it.creationTime)
                                val item = Item(colorizeMatches, createdText,
                                        it.description, it.topic ?: "")
                                item.localRoomInfo = it
                                return@map item
                            }
                }
    }

    companion object {
        private const val TAG = "JoinRoomPresenter"
    }
}
