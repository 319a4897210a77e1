/*
 * Keeps the friend list for the picker, filtered by availability and search text. Changing either
 * value calls filter(), which schedules a job through ThreadExecutors. That job fetches friends
 * for the current availability, keeps only those whose formatted display name matches the search
 * tokens, and stores them in cachedList. Each assignment to cachedList fires NewData, so listeners
 * re-read it. Dependencies are read from BriaGraph on each access.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.ThreadExecutors

class FriendPickerPresenter : AbstractPresenter() {

    enum class Event : IPresenterEventTypeEnum {
        NewData
    }

    private val branding: Branding
        get() = BriaGraph.branding

    private val genbandContactModule: GenbandContactModule
        get() = BriaGraph.genbandContactModule!!

    private val genbandAddressBookEntryNameFormatter: GenbandNameFormatterHolder
        get() = BriaGraph.genbandNameFormatterHolder

    /**
     * The private setter fires NewData on every assignment, even when the list is unchanged or
     * empty.
     */
    var cachedList: List<FriendDataObject> = emptyList()
        private set(value) {
            field = value
            firePresenterEvent(Event.NewData)
        }

    var buddyAvailability: BuddyAvailability = BuddyAvailability.All
        set(value) {
            field = value
            filter()
        }

    var searchText: String = ""
        set(value) {
            field = value
            filter()
        }

    /**
     * Clearing searchText also calls filter(), so cachedList is assigned by that run as well as
     * being emptied here.
     */
    fun cleanSlate() {
        searchText = ""
        cachedList = emptyList()
    }

    private fun filter() {
        // The job reads buddyAvailability and searchText when it runs, not when it is scheduled.
        ThreadExecutors.scheduleWork(Runnable {
            val result = genbandContactModule.getFriendList(buddyAvailability)
            val filteredResult: List<FriendDataObject> = if (searchText.isNotEmpty()) {
                val queryTokens = QueryFilter.getQueryTokens(searchText)
                // This QueryFilter is only used for isMatch here; its tint matters only for
                // coloring.
                val queryFilter = QueryFilter(branding.colorBrandTint)
                result.filter {
                    queryFilter.isMatch(genbandAddressBookEntryNameFormatter.current.formatNameForDisplayAndSignifySortOrder(it), queryTokens)
                }
            } else result
            // Assigning through the setter fires NewData from whichever thread runs this job.
            cachedList = filteredResult
        })
    }

}
