/*
 * Keeps the directory tab's list data in step with the Genband contact module. Setting searchText
 * passes the string to the module and fires LIST_UPDATED right away. When the module later reports
 * a directory update, the observer rebuilds data and the data setter fires LIST_UPDATED again. The
 * observer is attached only between onSubscribe and onUnsubscribe. The module is read from
 * BriaGraph on each access.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter

class GBDirectoryTabPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED
    }

    private val genbandContactModuleObserver: GenbandContactModule.IObserver = object : GenbandContactModule.IObserver {
        // Friend list and presence callbacks are left empty, so only directory updates change
        // data.
        override fun onFriendListUpdated() {
        }

        override fun onFriendPresenceChanged(friendDataObject: FriendDataObject) {
        }

        override fun onDirectoryContactListUpdated() {
            val directories = genbandContactModule.getGenbandDirectoryList()
            val formatter = commonNameFormatterHolder.current

            // Empty search text gives Unfiltered, with Sections built from each entry's sort name
            // (first and last name passed through the current formatter). Any other text gives
            // Filtered, which carries the whole directory list, the tokens and a filter tinted
            // with the brand colour. The assignment goes through the private setter, so the screen
            // is notified.
            data =
                if (searchText.isEmpty()) {
                    GBDirectoryTabAdapter.ListData.Unfiltered(
                        directories,
                        Sections(directories.asSequence().map { formatter.formatNameForSorting(
                            it.firstName,
                            it.lastName
                        ) })
                    )
                } else {
                    val queryTokens = QueryFilter.getQueryTokens(searchText)
                    val tokenFilter = QueryFilter(branding.colorBrandTint)

                    GBDirectoryTabAdapter.ListData.Filtered(
                        directories,
                        tokenFilter,
                        queryTokens
                    )
                }
        }
    }

    /**
     * The event fires before the module has answered, so the screen first redraws with the old
     * data and its loading state, then again when onDirectoryContactListUpdated sets data.
     */
    var searchText: String = ""
        set(value) {
            field = value
            genbandContactModule.setDirectorySearchString(value)
            firePresenterEvent(Events.LIST_UPDATED)
        }

    /**
     * Starts as an empty unfiltered list, so the adapter and setVisibilities have valid data
     * before the first directory callback.
     */
    var data: GBDirectoryTabAdapter.ListData = GBDirectoryTabAdapter.ListData.Unfiltered(
        emptyList(), Sections(emptyList())
    )
        private set(value) {
            field = value
            firePresenterEvent(Events.LIST_UPDATED)
        }

    private val branding: Branding
        get() = BriaGraph.branding

    private val commonNameFormatterHolder: CommonNameFormatterHolder
        get() = BriaGraph.commonNameFormatterHolder

    /**
     * The !! throws if BriaGraph has no module, and every member below goes through this getter.
     */
    private val genbandContactModule: GenbandContactModule
        get() = BriaGraph.genbandContactModule!!

    /**
     * Created once per presenter and handed to the adapter that the screen builds.
     */
    val adapterState = GBDirectoryTabAdapter.AdapterState(null)

    override fun onSubscribe() {
        super.onSubscribe()
        genbandContactModule.observable.attachWeakObserver(genbandContactModuleObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        genbandContactModule.observable.detachObserver(genbandContactModuleObserver)
    }

    fun isDataProviderLoading() = genbandContactModule.isDirectoryDataLoading()

    /**
     * stopRemoteProcess and clearAllSearchData make the same module call.
     */
    fun stopRemoteProcess() = genbandContactModule.clearDirectoryCollection()

    fun clearAllSearchData() = genbandContactModule.clearDirectoryCollection()
}
