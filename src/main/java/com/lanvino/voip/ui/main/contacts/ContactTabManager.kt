package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.os.Bundle
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.ui.util.EScreenSet
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uiframework.screens.IScreenSetEnum
import com.lanvino.common.util.Utils
import com.lanvino.voip.ui.main.contacts.tabscreen.BroadworksTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.BuddyTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabItem
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.FriendTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.GBDirectoryTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.PttTabScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.TeamsTabScreen
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * The tabs of the contact root screen, which of them are shown (from the settings, the accounts
 * and push-to-talk), and which one is active.
 */
class ContactTabManager(
    private val context: Context,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val pushToTalk: PushToTalk,
    private val licenseController: LicenseController,
    private val broadworksModule: BroadworksModule?
) {

    /** The tabs in the order they are shown; each is the screen that shows it. */
    enum class Tab(private val screenClass: Class<out AbstractScreen<*>>) : IScreenEnum {
        CONTACTS(ContactTabScreen::class.java),
        BUDDIES(BuddyTabScreen::class.java),
        FRIENDS(FriendTabScreen::class.java),
        DIRECTORY(GBDirectoryTabScreen::class.java),
        LDAP(LdapTabScreen::class.java),
        BROADWORKS(BroadworksTabScreen::class.java),
        TEAMS(TeamsTabScreen::class.java),
        PTT(PttTabScreen::class.java);

        override fun getScreenClass(): Class<out AbstractScreen<*>> = screenClass

        override fun getParent(): IScreenEnum? = null

        override fun getScreenSet(): IScreenSetEnum = EScreenSet.CONTACTS
    }

    private val updateTabVisibilitySubject: Subject<ContactTabItem> = PublishSubject.create<ContactTabItem>().toSerialized()
    private val reInitTabSubject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    /** Emits a tab whose visibility changed. */
    val updateTabVisibilityObservable: Observable<ContactTabItem?>
        get() = updateTabVisibilitySubject.map { it }

    /** Emits once after the set of shown tabs changed. */
    val reInitTabObservable: Observable<Any>
        get() = reInitTabSubject

    /** Every tab, shown or not, in order. */
    var allTabList: ArrayList<ContactTabItem>? = null
        private set

    var activeTabItem: ContactTabItem
        private set

    /** The screens of the shown tabs, in order. */
    val tabsScreen: Array<IScreenEnum>
        get() = allTabList!!.filter { it.visibility }.map { it.type as IScreenEnum }.toTypedArray()

    private var mPttEnabled = false

    private val mSettingsObserver = ISettingsObserver { updateVisibility() }

    private val mAccountsObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            updateVisibility()
        }
    }

    init {
        allTabList = ArrayList(Tab.values().map { ContactTabItem(it, isVisible(it)) })
        activeTabItem = getTabItem(Tab.CONTACTS)
        settings.attachWeakObserver(mSettingsObserver)
        accounts.attachChangeObserver(mAccountsObserver)
        pushToTalk.isEnabledObservable().subscribe { enabled ->
            mPttEnabled = enabled
            updateVisibility()
        }
    }

    fun setActiveTabItem(activeTab: Tab) {
        activeTabItem = getTabItem(activeTab)
    }

    /**
     * Takes the tab saved under "ACTIVE_TAB_ITEM"; a bundle without it leaves the active tab.
     */
    fun setActiveTabItem(bundle: Bundle?) {
        val saved = bundle?.getSerializable("ACTIVE_TAB_ITEM") as? ContactTabItem ?: return
        setActiveTabItem(saved.type)
        activeTabItem.lastSearchString = saved.lastSearchString
    }

    private fun getTabItem(tab: Tab): ContactTabItem = allTabList!!.first { it.type == tab }

    private fun isVisible(tab: Tab): Boolean = when (tab) {
        Tab.CONTACTS -> true
        Tab.BUDDIES -> settings.getBool(ESetting.FeatureImps) && accounts.getAccount(AccountsFilter.ACTIVE_IM) != null
        Tab.FRIENDS, Tab.DIRECTORY -> settings.getBool(ESetting.FeatureGenband)
        Tab.LDAP -> settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled)
        Tab.BROADWORKS -> broadworksModule?.isBroadworksFullEnabled == true
        // the XMPP roster's buddies are Teams buddies in the Teams brand only (TeamsModule)
        Tab.TEAMS -> Utils.Brands.isBriaTeamsBrand(context) && accounts.getAccount(AccountsFilter.ACTIVE_XMPP) != null
        Tab.PTT -> mPttEnabled
    }

    /**
     * Tabs whose visibility changed are reported one by one, then the re-initialisation once.
     */
    private fun updateVisibility() {
        val tabs = allTabList ?: return
        // Read before taking this lock: the accounts tell their changes to the settings' observers
        // (this one) while holding their own lock, which isVisible takes too.
        val visibilities = tabs.map { isVisible(it.type) }
        synchronized(this) {
            var changed = false
            for ((item, visible) in tabs.zip(visibilities)) {
                if (visible != item.visibility) {
                    item.visibility = visible
                    changed = true
                    updateTabVisibilitySubject.onNext(item)
                }
            }
            if (changed) {
                reInitTabSubject.onNext(Unit)
            }
        }
    }
}
