package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.contacts.compareNames
import com.lanvino.common.controller.contacts.ldap.ILdapModuleObserver
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import io.reactivex.Flowable

/**
 * The LDAP directory tab: the results of the last directory search, sorted by name; the search
 * text goes to the directory server.
 */
class LdapTabPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED
    }

    private val ldapModule: LdapModule
        get() = BriaGraph.ldapModule!!
    private val ldapContactNameFormatterHolder: LdapContactNameFormatterHolder
        get() = BriaGraph.ldapContactNameFormatterHolder
    private val branding: Branding
        get() = BriaGraph.branding

    private var searchText: String = ""

    val adapterState = LdapTabAdapter.AdapterState(null)

    /** Every replacement fires LIST_UPDATED. */
    var data: LdapTabAdapter.ListData = LdapTabAdapter.ListData.Unfiltered(emptyList(), Sections(emptyList<String>()))
        private set(value) {
            field = value
            firePresenterEvent(Events.LIST_UPDATED)
        }

    private val ldapModuleObserver = object : ILdapModuleObserver {
        override fun fireOnDirectoryListUpdated() {
            updateData()
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        ldapModule.attachWeakObserver(ldapModuleObserver)
        updateData()
    }

    override fun onUnsubscribe() {
        ldapModule.detachObserver(ldapModuleObserver)
        super.onUnsubscribe()
    }

    /** The results of the directory, with the search text's matches coloured. */
    private fun updateData() {
        val formatter = ldapContactNameFormatterHolder.current
        val items = ldapModule.getLdapList()
            .sortedWith(Comparator { a, b ->
                compareNames(formatter.formatNameForDisplay(a).toString(), formatter.formatNameForDisplay(b).toString())
            })
        data = if (searchText.isEmpty()) {
            LdapTabAdapter.ListData.Unfiltered(items, Sections(items.asSequence().map { formatter.formatNameForDisplay(it).toString() }))
        } else {
            LdapTabAdapter.ListData.Filtered(items, QueryFilter(branding.colorBrandTint), QueryFilter.getQueryTokens(searchText))
        }
    }

    /**
     * Searches the directory for this text; an empty text lists the whole directory again where
     * the tab lists it unasked, and empties the results where it searches on demand.
     */
    fun setSearchText(text: String) {
        searchText = text
        ldapModule.startQueryToServer(if (text.isEmpty() && ldapModule.isAutomaticallyStartSearch) ldapModule.WILD_CARD else text)
    }

    fun clearAllSearchData() = setSearchText("")

    /** Whether a directory search is running: now, then each change. */
    fun isLoadingProcessor(): Flowable<Boolean> = ldapModule.isSearchProcess

    /** Why the list is empty (connection or search error, or no results). */
    fun getErrorDataString(): String = getString(ldapModule.getErrorDataString())
}
