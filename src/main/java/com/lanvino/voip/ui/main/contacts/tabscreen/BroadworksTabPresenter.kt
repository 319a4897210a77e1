/*
 * Builds the contact list data for the directory tab and publishes each new value through a
 * LIST_UPDATED presenter event. A rebuild is triggered when the search text changes, when the
 * module reports a contact list update, and once on subscribe. The observer is attached and
 * detached around the subscription. An empty search produces Unfiltered data with index sections,
 * and any other text produces Filtered data with only the matching contacts.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.broadworks.IBroadworksObserver
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.ui.main.contacts.tabscreen.BroadworksTabAdapter.ListData

class BroadworksTabPresenter : AbstractPresenter() {

    enum class Events: IPresenterEventTypeEnum {
        LIST_UPDATED
    }

    /**
     * Every assignment reruns filter, even if the text is unchanged.
     */
    var searchText: String = ""
        set(value) {
            field = value
            filter()
        }

    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * The property is nullable, but subscribe, unsubscribe and filter all use !!, so the module
     * must exist while the tab is subscribed.
     */
    private val broadworksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule

    private val commonNameFormatterHolder
        get() = BriaGraph.commonNameFormatterHolder

    val adapterState = BroadworksTabAdapter.AdapterState(null)

    var data: ListData = ListData.Unfiltered(emptyList(), Sections(emptyList()))
        /**
         * Each assignment fires LIST_UPDATED, so listeners get one event per rebuild.
         */
        private set(value) {
            field = value
            firePresenterEvent(Events.LIST_UPDATED)
        }

    /**
     * The observer is held in a field because it is attached weakly; only contact list updates
     * trigger a rebuild.
     */
    private val broadworksObserver = object : IBroadworksObserver {
        override fun onBWContactListUpdated() {
            filter()
        }

        override fun onDataChanged() {}
        override fun onReloadDataFinished() {}
    }

    override fun onSubscribe() {
        super.onSubscribe()

        broadworksModule!!.attachWeakObserver(broadworksObserver)
        // the directory may have loaded before the tab opened
        filter()
    }

    override fun onUnsubscribe() {
        broadworksModule!!.detachObserver(broadworksObserver)

        super.onUnsubscribe()
    }

    /**
     * searchText and fullData are read when the scheduled work runs, so quick successive edits
     * each produce their own rebuild from the then-current text.
     */
    private fun filter() = ThreadExecutors.scheduleWork {
        val unfilteredItems = broadworksModule!!.fullData
        val commonNameFormatter = commonNameFormatterHolder.current

        // For example, with searchText "", all contacts are kept and Sections gets one
        // sort-formatted name per contact.
        val newData = if (searchText.isEmpty()) {
            ListData.Unfiltered(
                unfilteredItems,
                Sections(
                    unfilteredItems
                        .asSequence()
                        .map { commonNameFormatter.formatNameForSorting(it.firstName, it.lastName)  }
                )
            )
        } else {
            // Tokens and the filter are created once per rebuild and passed along inside Filtered,
            // so the adapter highlights with the same tokens that selected the rows.
            val queryTokens = QueryFilter.getQueryTokens(searchText)
            val queryFilter = QueryFilter(branding.colorBrandTint)

            val filteredItems = unfilteredItems
                 .filter {
                     val formattedName = commonNameFormatter.formatNameForSorting(it.firstName, it.lastName)
                     queryFilter.isMatch(formattedName, queryTokens)
                 }

            ListData.Filtered(
                filteredItems,
                queryFilter,
                queryTokens,
            )
        }

        data = newData
    }
}
