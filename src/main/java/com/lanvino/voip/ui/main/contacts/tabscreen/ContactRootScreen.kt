package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorTabLayout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The contacts tab: a tab bar of the shown contact tabs (contacts, buddies, friends, directories,
 * Teams, push-to-talk) and, under it, the screen of the active tab. The search bar and the menu
 * (online filter, group switch, push-to-talk mute and audio device) act on the active tab; search
 * text goes to it as messages and is kept per tab by the presenter.
 */
@Layout(R.layout.contact_root_screen)
@Menu(R.menu.contact_root_screen_menu)
class ContactRootScreen : AbstractScreen<ContactRootPresenter>(), TabLayout.OnTabSelectedListener,
    CustomSearchView.EventHandler {

    @InjectView(R.id.contact_root_screen_tabs)
    @ColorTabLayout
    private lateinit var mTabs: TabLayout

    @InjectView(R.id.search_view)
    private lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.contact_root_screen_container)
    private lateinit var mContainer: FrameLayout

    /** The shown tab's menu invalidation signals, when it has any. */
    private var mInvalidationDisposable: Disposable? = null

    override fun getPresenterClass(): Class<ContactRootPresenter> = ContactRootPresenter::class.java

    override fun getTitle(): String = getString(R.string.tContacts)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The active tab, with its search text, as saved in onSaveState.
        presenter.setActiveTabItem(bundle)
        showBuddiesOnBuddyRequest(bundle)
        mSearchView.setEventHandler(this)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
        // The tabs may have changed while the screen was stopped.
        updateTabs()
        val query = presenter.getSearchQuery()
        if (query.isNotEmpty() && !mSearchView.isOpen) {
            mSearchView.open(false)
            mSearchView.setSearchString(query)
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        dispose(mInvalidationDisposable)
        mSearchView.setEventHandler(null)
        // The tab's screen goes with this one.
        screenManager.hide(mContainer)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putSerializable("ACTIVE_TAB_ITEM", presenter.getActiveTabItem())
    }

    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        showBuddiesOnBuddyRequest(bundle)
    }

    /**
     * A new buddy request notification opens the buddies tab, where the requests are listed.
     */
    private fun showBuddiesOnBuddyRequest(bundle: Bundle?) {
        if (bundle != null && bundle.getBoolean(GlobalConstants.INTENT_NOTIFICATION_NEW_BUDDY_REQUEST, false)
            && presenter.getAllTabs().any { it.type == Tab.BUDDIES && it.visibility }) {
            presenter.changedFilterTab(Tab.BUDDIES)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as Events) {
            Events.FILTER_TYPE_CHANGED -> onActiveTabChanged()
            Events.UPDATE_TAB_VISIBILITY -> updateTabs()
            Events.CLOSE_SEARCH_VIEW -> mSearchView.close()
        }.ensureAllCasesAreHandled()
    }

    //region tabs

    /** Rebuilds the tab bar from the shown tabs and shows the active one. */
    private fun updateTabs() {
        mTabs.removeOnTabSelectedListener(this)
        mTabs.removeAllTabs()
        val active = presenter.getActiveTabItem().type
        for (screen in presenter.getTabScreens()) {
            val tab = screen as Tab
            mTabs.addTab(mTabs.newTab().setText(getTabTitle(tab)).setTag(tab), tab == active)
        }
        // A single tab needs no tab bar.
        mTabs.visibility = if (mTabs.tabCount > 1) View.VISIBLE else View.GONE
        mTabs.addOnTabSelectedListener(this)
        showActiveTab()
    }

    private fun getTabTitle(tab: Tab): String = getString(when (tab) {
        Tab.CONTACTS -> R.string.tContacts
        Tab.BUDDIES -> R.string.tContactRootTabBuddies
        Tab.FRIENDS -> R.string.tFriends
        Tab.DIRECTORY -> R.string.tContactRootTabDirectory
        Tab.LDAP -> R.string.tContactRootTabLdap
        Tab.BROADWORKS -> R.string.tBroadWorks
        Tab.TEAMS -> R.string.tContactRootTabTeams
        Tab.PTT -> R.string.tPtt
    })

    private fun onActiveTabChanged() {
        val active = presenter.getActiveTabItem().type
        mTabs.removeOnTabSelectedListener(this)
        for (i in 0 until mTabs.tabCount) {
            val tab = mTabs.getTabAt(i)
            if (tab != null && tab.tag == active && !tab.isSelected) {
                tab.select()
            }
        }
        mTabs.addOnTabSelectedListener(this)
        showActiveTab()
        // The search bar shows the search text of the tab now active.
        val query = presenter.getSearchQuery()
        if (query.isNotEmpty()) {
            mSearchView.open(false)
            mSearchView.setSearchString(query)
        } else if (mSearchView.isOpen) {
            mSearchView.close()
        }
    }

    /**
     * Shows the active tab's screen in the container, in place of the one shown before, and tells
     * it that it is the active tab.
     */
    private fun showActiveTab() {
        val active = presenter.getActiveTabItem()
        screenManager.synchronousShow(active.type, mContainer, null, null)
        val message = Bundle()
        message.putSerializable("ACTIVE_TAB_ITEM", active)
        sendMessage(message, active.type)

        dispose(mInvalidationDisposable)
        mInvalidationDisposable = (getActiveTabScreen() as? IWantToInvalidateMenuInContactRootScreen)
            ?.getInvalidationTrigger()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { invalidateMenu() }
        invalidateMenu()
    }

    private fun getActiveTabScreen(): AbstractScreen<*>? = screenManager.getScreen(presenter.getActiveTabItem().type)

    override fun onTabSelected(tab: TabLayout.Tab) {
        presenter.changedFilterTab(tab.tag as Tab)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}

    //endregion

    //region search

    private fun sendToActiveTab(key: String, value: String?) {
        val message = Bundle()
        message.putString(key, value)
        sendMessage(message, presenter.getActiveTabItem().type)
    }

    override fun searchFor(searchString: String?) {
        presenter.setSearchQuery(searchString ?: "")
        sendToActiveTab("SEARCH_VALUE_KEY", searchString ?: "")
    }

    override fun onOpened() {
        // The tab goes into search mode with the text it has.
        sendToActiveTab("SEARCH_VALUE_KEY", presenter.getSearchQuery())
    }

    override fun onClosed() {
        presenter.setSearchQuery("")
        sendToActiveTab("SEARCH_CLOSE_KEY", null)
    }

    override fun onClear() {
        presenter.setSearchQuery("")
        sendToActiveTab("SEARCH_CLEAR_KEY", null)
    }

    //endregion

    //region menu

    override fun updateMenuItems(menu: android.view.Menu, reason: String?) {
        super.updateMenuItems(menu, reason)
        val screen = getActiveTabScreen()
        menu.findItem(R.id.contact_root_menu_search)?.isVisible = screen !is PttTabScreen
        menu.findItem(R.id.contact_root_menu_add_favorites)?.isVisible = screen is ContactTabScreen
        menu.findItem(R.id.contact_root_menu_filter)?.let {
            it.isVisible = screen is ICareAboutOnlineFilter
            if (screen is ICareAboutOnlineFilter) {
                it.setTitle(if (screen.getBuddyAvailability() == BuddyAvailability.All)
                    R.string.tDisplayOnlyOnlineBuddies else R.string.tDisplayAllBuddies)
            }
        }
        menu.findItem(R.id.contact_root_menu_group)?.let {
            it.isVisible = screen is INeedsGroupSwitcher
            if (screen is INeedsGroupSwitcher) {
                it.setTitle(if (screen.isGrouped()) R.string.tContactRootShowFlatList else R.string.tContactRootShowGroups)
            }
        }
        val ptt = screen as? PttTabScreen
        menu.findItem(R.id.contact_root_menu_ptt_mute)?.isVisible = ptt != null && ptt.isMuteAllowed() && !ptt.isPttMuted()
        menu.findItem(R.id.contact_root_menu_ptt_unmute)?.isVisible = ptt != null && ptt.isPttMuted()
        menu.findItem(R.id.contact_root_menu_ptt_audio_device)?.isVisible = ptt != null
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val screen = getActiveTabScreen()
        when (item.itemId) {
            R.id.contact_root_menu_search -> mSearchView.open(true)
            // the picker adds the phone book contacts chosen in it to the favourites
            R.id.contact_root_menu_add_favorites -> showScreenForResult(EMainScreenList.FAVORITE_PICKER, Bundle())
            R.id.contact_root_menu_filter -> (screen as? ICareAboutOnlineFilter)?.let {
                it.setBuddyAvailability(if (it.getBuddyAvailability() == BuddyAvailability.All)
                    BuddyAvailability.Online else BuddyAvailability.All)
            }
            R.id.contact_root_menu_group -> (screen as? INeedsGroupSwitcher)?.toggle()
            R.id.contact_root_menu_ptt_mute -> (screen as? PttTabScreen)?.onMuteMenuItemClicked()
            R.id.contact_root_menu_ptt_unmute -> (screen as? PttTabScreen)?.onUnmuteMenuItemClicked()
            R.id.contact_root_menu_ptt_audio_device -> (screen as? PttTabScreen)?.onAudioDeviceMenuItemClicked()
            else -> return super.onMenuItemClick(item)
        }
        invalidateMenu()
        return true
    }

    //endregion
}
