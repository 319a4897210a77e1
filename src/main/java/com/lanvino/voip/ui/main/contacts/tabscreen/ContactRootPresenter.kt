/*
 * Presents the contacts tab screen on top of a ContactTabManager, which onCreate builds from the
 * settings, accounts, push-to-talk, license and BroadWorks objects taken from BriaGraph. Every
 * other method reads or changes that manager, so onCreate must run first. Signals from the manager
 * become presenter events for the view. The search text is stored on whichever tab item is active.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.main.contacts.ContactTabManager
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab
import io.reactivex.disposables.Disposable

class ContactRootPresenter : AbstractPresenter() {
    /**
     * Set only in onCreate; because it is lateinit, any access before that throws.
     */
    lateinit var mContactTabManager: ContactTabManager
    private lateinit var mUpdatedTabObservable: Disposable
    private lateinit var mReInitTabObservable: Disposable

    enum class Events : IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED,
        UPDATE_TAB_VISIBILITY,
        CLOSE_SEARCH_VIEW
    }

    /**
     * Each getter reads BriaGraph again on every access; the BroadWorks module may be null.
     */
    private val settings: Settings
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk
    private val broadworksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule
    private val licenseController: LicenseController
        get() = BriaGraph.licenseController

    fun isAutomaticallyLdapStartSearch() : Boolean {
        // True exactly when LdapSearchOnDemand is false.
        return !settings.getBool(ESetting.LdapSearchOnDemand)
    }

    override fun onCreate() {
        super.onCreate()
        mContactTabManager = ContactTabManager(context, settings, accounts,
                pushToTalk, licenseController, broadworksModule)
        // Any tab item reported as hidden, whether active or not, first switches the active tab to
        // CONTACTS. That fires FILTER_TYPE_CHANGED before UPDATE_TAB_VISIBILITY. The emitted item
        // is asserted non-null.
        mUpdatedTabObservable = mContactTabManager.updateTabVisibilityObservable.subscribe { contactTabItem ->
            if (!contactTabItem!!.visibility) {
                changedFilterTab(Tab.CONTACTS)
            }
            firePresenterEvent(Events.UPDATE_TAB_VISIBILITY)
        }

        mReInitTabObservable = mContactTabManager.reInitTabObservable.subscribe { _ ->
            firePresenterEvent(Events.CLOSE_SEARCH_VIEW)
        }
    }

    fun getAllTabs(): ArrayList<ContactTabItem> {
        // Throws NullPointerException if the manager's list is null.
        return mContactTabManager.allTabList!!
    }

    fun setActiveTabItem(activeTab: Tab) {
        mContactTabManager.setActiveTabItem(activeTab)
    }

    fun setActiveTabItem(bundle: Bundle?) {
        mContactTabManager.setActiveTabItem(bundle)
    }

    fun getActiveTabItem(): ContactTabItem {
        return mContactTabManager.activeTabItem
    }

    /**
     * The event fires after the active tab is set, so listeners that query the tab already see the
     * new one.
     */
    fun changedFilterTab(activeTab: Tab) {
        setActiveTabItem(activeTab)
        firePresenterEvent(Events.FILTER_TYPE_CHANGED)
    }

    fun getTabScreens(): Array<IScreenEnum> {
        return mContactTabManager.tabsScreen
    }

    /**
     * The query lives on the active tab item, so after a tab switch this returns that tab's own
     * last query.
     */
    fun getSearchQuery(): String {
        return mContactTabManager.activeTabItem.lastSearchString
    }

    fun setSearchQuery(searchString: String) {
        mContactTabManager.activeTabItem.lastSearchString = searchString
    }
}
