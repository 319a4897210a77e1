/*
 * Connects the conversation list's views to its presenter. onCreate wires the adapter, the swipe
 * refresh and the tab and search listeners once. onStart subscribes to the presenter, applies a
 * tab passed in the bundle, rebuilds the tabs and subscribes to the presenter's data and tab
 * streams on the main thread. Presenter events come in through onPresenterEvent and become view
 * updates, toasts or navigation. Results of picker and selection screens come back through
 * onNewMessage and onNewMessageObject and go to the presenter or open a conversation.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConversationListPresenter.ConversationTab
import com.lanvino.voip.ui.main.im.ConversationListPresenter.Events
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen
import com.lanvino.voip.ui.shared.pickers.SmsPickerScreen
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The conversation list (the chat tab): the one-on-one conversations (People), the SMS threads
 * and the chat rooms, one tab each; a row opens its conversation, a long click offers its actions.
 * The button starts a new chat (a buddy), a new SMS (numbers) or, on the rooms tab, creates or
 * joins a room; the toolbar shows the own presence, which a click changes.
 */
@Layout(R.layout.conversation_list_screen)
@Menu(R.menu.conversation_list_menu)
class ConversationListScreen : AbstractScreen<ConversationListPresenter>() {

    @InjectView(R.id.conversation_list_tabs)
    private lateinit var mTabs: TabLayout

    @InjectView(R.id.conversation_list_swipe_refresh)
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    @InjectView(R.id.conversation_list_recycler_view)
    private lateinit var mRecyclerView: RecyclerView

    @InjectView(R.id.conversation_list_empty_view)
    private lateinit var mEmptyView: TextView

    @InjectView(R.id.conversation_list_search_view)
    private lateinit var mSearchView: CustomSearchView

    /**
     * The button's clicks arrive in onClick, which picks it out by its id.
     */
    @Clickable
    @InjectView(R.id.conversation_list_fab)
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    private lateinit var mFab: FloatingActionButton

    /**
     * Created in onCreate, so showData and the presenter events that touch it rely on onCreate
     * having run.
     */
    private lateinit var mAdapter: ConversationListAdapter

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The adapter shares the presenter's adapterState, so a selected conversation the
        // presenter stores there is shown on the next bind.
        mAdapter = ConversationListAdapter(presenter.adapterState,
            { presenter.listItemClicked(it) },
            { view, item -> showItemActions(view, item) })
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter
        mSwipeRefreshLayout.setOnRefreshListener(SwipeRefreshListener(this))
        mTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The cast relies on updateTabs having tagged every tab with its ConversationTab;
                // the title is refreshed because getTitle asks the presenter, whose tab just
                // changed.
                presenter.conversationTab = tab.tag as ConversationTab
                updateTitle()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {}
            // A null search string is treated as empty, and clearing or closing the search view
            // also resets the room search to the empty string.
            override fun searchFor(searchString: String?) = presenter.searchForRooms(searchString ?: "")
            override fun onClear() = presenter.searchForRooms("")
            override fun onClosed() = presenter.searchForRooms("")
        })
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The bundle's tab is applied after subscribing and before updateTabs, so the rebuilt tabs
        // select the requested one.
        presenter.subscribe(this)
        (bundle?.getSerializable(ConversationListPresenter.KEY_SHOW_SESSION_TYPE) as? ConversationTab)?.let {
            presenter.conversationTab = it
        }
        updateTabs()
        // Both streams are observed on the main thread because their handlers touch the adapter,
        // menu and views.
        mStartStopDisposables.add(presenter.data
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showData(it) })
        mStartStopDisposables.add(presenter.getConversationTabFlowable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                invalidateMenu()
                updateFab()
            })
    }

    override fun onStop(isFinishing: Boolean) {
        // The presenter is unsubscribed before the base class stops the screen.
        presenter.unsubscribe()
        super.onStop(isFinishing)
    }

    private fun showData(data: ConversationListAdapter.Data) {
        mAdapter.setData(data)
        // The empty view replaces the list whenever the shown data has no rows, for example after
        // a search that matches nothing.
        mEmptyView.visibility = if (data.items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** One tab for each kind of conversation that is on; the presenter's tab is selected. */
    private fun updateTabs() {
        // The tabs are rebuilt from scratch on each call, which TAB_UPDATE also triggers.
        mTabs.removeAllTabs()
        val tabs = mutableListOf<Pair<ConversationTab, String>>()
        if (presenter.isImTabVisible()) tabs.add(ConversationTab.People to getString(R.string.tConversationTabPeople))
        if (presenter.isSMSTabVisible()) tabs.add(ConversationTab.SMS to getString(R.string.tSMS))
        if (presenter.isChatRoomTabVisible()) tabs.add(ConversationTab.Rooms to getString(R.string.tConversationTabRooms))
        // Tabs keep the order People, SMS, Rooms; with SMS off only People and Rooms appear.
        // Adding a tab as selected passes through the listener from onCreate, which writes the
        // same tab back to the presenter; if the presenter's tab is not among the visible ones, no
        // tab is added as selected.
        tabs.forEach { (tab, text) ->
            mTabs.addTab(mTabs.newTab().setText(text).setTag(tab), tab == presenter.conversationTab)
        }
        mTabs.visibility = if (presenter.isFilterBarVisible()) View.VISIBLE else View.GONE
        mSwipeRefreshLayout.isEnabled = presenter.isSwipeRefreshEnabled()
        updateTitle()
        updateFab()
    }

    /** The button starts a chat or an SMS; on the rooms tab the toolbar's new item does. */
    private fun updateFab() {
        mFab.visibility = if (presenter.conversationTab == ConversationTab.Rooms) View.GONE else View.VISIBLE
    }

    override fun updateMenuItems(menu: android.view.Menu, reason: String?) {
        super.updateMenuItems(menu, reason)
        val rooms = presenter.conversationTab == ConversationTab.Rooms
        // The new and search items appear only on the rooms tab, which matches the search view
        // reporting its strings to searchForRooms.
        menu.findItem(R.id.conversation_list_new)?.isVisible = rooms
        menu.findItem(R.id.conversation_list_search)?.isVisible = rooms
        menu.findItem(R.id.conversation_list_presence)?.let { item ->
            val icon = presenter.getPresenceIcon()
            // A presence icon of 0 means there is none, and then the item is hidden instead of
            // given an icon.
            item.isVisible = icon != 0
            if (icon != 0) item.setIcon(icon)
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.conversation_list_presence -> presenter.presenceIconClicked()
            R.id.conversation_list_search -> mSearchView.open(true)
            R.id.conversation_list_new -> showRoomActions(mFab)
            else -> return super.onMenuItemClick(item)
        }
        // Only the three handled items return true here; any other item goes to the base class.
        return true
    }

    override fun onClick(v: View) {
        if (v.id == R.id.conversation_list_fab) {
            // Each tab starts its own flow: a buddy picker, an SMS number picker, or the room
            // create/join popup.
            when (presenter.conversationTab) {
                ConversationTab.People -> showBuddySelector()
                ConversationTab.SMS -> showSmsSelector()
                ConversationTab.Rooms -> showRoomActions(v)
            }
        }
        // The base class still gets every click, the button's included.
        super.onClick(v)
    }

    private fun showBuddySelector() = showScreenForResult(EMainScreenList.BUDDY_PICKER, Bundle())

    /** With several SMS accounts the account is chosen first (finishAccountSelection). */
    private fun showSmsSelector() {
        // For example, with no SMS account chosen yet and three SMS accounts, the account
        // selection screen opens and its result returns as ACCOUNT_SELECT to
        // finishAccountSelection; with one account, or one already chosen, the permission check
        // and picker come at once.
        if (presenter.getSMSAccount() == null && presenter.noOfSMSAccounts > 1) {
            showScreenForResult(EMainScreenList.ACCOUNT_SELECT, presenter.selectSMSAccountData)
        } else {
            presenter.checkPermissionsAndShowSmsPicker()
        }
    }

    private fun showRoomActions(anchor: View) {
        // Without an account that can create rooms, a toast is shown instead of the popup.
        if (!presenter.canCreateChatRoom()) {
            toastShort(R.string.tNoAccountActive)
            return
        }
        val popup = PopupMenu(activity, anchor)
        // Each item's id is its own string resource id, which is how the listener tells the two
        // apart.
        popup.menu.add(0, R.string.tCreateChatRoom, 0, R.string.tCreateChatRoom)
        popup.menu.add(0, R.string.tJoinRooms, 0, R.string.tJoinRooms)
        popup.setOnMenuItemClickListener {
            // Creating goes straight to the room setup screen; joining opens a picker whose result
            // comes back as JOIN_ROOM in onNewMessageObject.
            if (it.itemId == R.string.tCreateChatRoom) coordinator.flow().goTo(EMainScreenList.CHAT_ROOM_CONF)
            else showScreenForResult(EMainScreenList.JOIN_ROOM, Bundle())
            true
        }
        showPopupMenu(popup)
    }

    private fun showItemActions(anchor: View, item: ConversationListItemData) {
        val popup = PopupMenu(activity, anchor)
        // Rows that are not chat rooms can always be deleted; for a room the presenter decides.
        val canDelete = if (item.chatRoom != null) presenter.shouldShowDeleteChatRoom(item) else true
        if (canDelete) popup.menu.add(0, R.string.tDelete, 0, R.string.tDelete)
        if (presenter.shouldShowLeaveChatRoom(item)) popup.menu.add(0, R.string.tLeaveChatRoom, 0, R.string.tLeaveChatRoom)
        if (presenter.canSaveBuddy(item)) popup.menu.add(0, R.string.tAddBuddy, 0, R.string.tAddBuddy)
        if (presenter.canSaveContact(item)) popup.menu.add(0, R.string.tAddContact, 0, R.string.tAddContact)
        if (presenter.canAddToExisting(item)) popup.menu.add(0, R.string.tAddToExistingContact, 0, R.string.tAddToExistingContact)
        // A row with no allowed actions shows no popup at all.
        if (popup.menu.size() == 0) return
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                // leaving a room goes the way of deleting it (ChatRoomApiImpl.deleteRoomAsync)
                R.string.tDelete, R.string.tLeaveChatRoom -> presenter.deleteSession(item)
                R.string.tAddBuddy -> presenter.handleSaveBuddy(item)
                R.string.tAddContact -> presenter.handleSaveContact(item)
                // Adding to an existing contact runs through the presenter's saga; the contact
                // picker result later reaches contactSelected in onNewMessageObject.
                R.string.tAddToExistingContact -> presenter.addContactDataToExistingContactSaga().conversationSelectedAndPopupItemClicked(item)
            }
            true
        }
        showPopupMenu(popup)
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender == EMainScreenList.SMS_PICKER) {
            // The picked numbers pass through the presenter; with no numbers or no SMS account, no
            // conversation opens.
            val numbers = presenter.getSMSNumbers(message.getParcelableArrayList<PhoneNumber>(SmsPickerScreen.SELECTED_NUMBERS))
            val account = presenter.getSMSAccount()
            if (numbers.isNullOrEmpty() || account == null) return
            val bundle = Bundle()
            // An SMS API account opens an SMS_API conversation, any other account a plain SMS one.
            bundle.putInt("CONVERSATION_TYPE", (if (account.type == EAccountType.SmsApi) ChatType.SMS_API else ChatType.SMS).typeId)
            bundle.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
            bundle.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account.identifier)
            coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION)
        }
    }

    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        when (sender) {
            // Each cast relies on the named sender returning its own Result type.
            EMainScreenList.BUDDY_PICKER -> openChatWith((message as BuddyPickerScreen.Result).buddies.map { it.buddyKey })
            EMainScreenList.ACCOUNT_SELECT -> presenter.finishAccountSelection((message as AccountSelectScreen.Result).account.id)
            EMainScreenList.JOIN_ROOM -> presenter.joinSelectedRooms((message as JoinRoomScreen.Result).rooms)
            EMainScreenList.CONTACT_PICKER -> presenter.addContactDataToExistingContactSaga()
                .contactSelected((message as ContactPickerScreen.Result).androidContact.contactId)
            else -> super.onNewMessageObject(message, sender)
        }
    }

    /** One buddy opens the chat with it; several XMPP buddies start a group chat. */
    private fun openChatWith(buddyKeys: List<String>) {
        // For example, picking three buddies creates a group chat: success raises
        // GO_TO_CHAT_ROOM_SCREEN with the new room id, while a failed result or a stream error
        // shows a toast.
        if (buddyKeys.size > 1) {
            mStartStopDisposables.add(presenter.createGroupChat(buddyKeys)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result is ChatRoomApiImpl.StartNewGroupChatResult.Success) {
                        onPresenterEvent(PresenterEvent(Events.GO_TO_CHAT_ROOM_SCREEN, result.chatRoom.id))
                    } else {
                        toastShort(R.string.tSomethingWrongTryAgain)
                    }
                }, { toastShort(R.string.tSomethingWrongTryAgain) }))
            return
        }
        val bundle = Bundle()
        // The type is taken from the first key only: a SIP account key gives a SIP chat, any other
        // type an XMPP one. An empty list would make first() throw.
        val type = if (BuddyKeyUtils.getAccountTypeFromBuddyKey(buddyKeys.first()) == EAccountType.Sip) ChatType.SIP else ChatType.XMPP
        bundle.putInt("CONVERSATION_TYPE", type.typeId)
        bundle.putStringArrayList("BUDDY_IDS", ArrayList(buddyKeys))
        coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION)
    }

    override fun getTitle(): String = presenter.getTitle()

    override fun handleExplicitUserNavigation() {
        super.handleExplicitUserNavigation()
        presenter.handleExplicitUserNavigation()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Every event the presenter sends must carry one of its own Events, or the cast throws.
        when (event.type as Events) {
            Events.PRESENCE_UPDATE -> {
                updateTitle()
                invalidateMenu()
            }
            Events.TAB_UPDATE -> updateTabs()
            Events.UPDATE_FAB -> updateFab()
            // Both events redraw every row of the current data.
            Events.SESSIONS_UPDATED, Events.REFRESH_ADAPTER -> mAdapter.notifyDataSetChanged()
            Events.SHOW_TOAST -> toastShort(event.data as String)
            Events.SHOW_ERROR -> toastShort(R.string.tSomethingWrongTryAgain)
            Events.HIDE_SEARCH_VIEW -> mSearchView.close()
            Events.GO_TO_SESSION_DETAILS -> coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
            Events.GO_TO_CHAT_ROOM_SCREEN -> {
                // Chat rooms open in the same conversation screen as other sessions, identified by
                // the room id as a Long.
                val bundle = Bundle(1)
                bundle.putLong("CHAT_ROOM", event.data as Long)
                coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION)
            }
            Events.OPEN_PRESENCE_CHANGE_SCR -> coordinator.flow().goTo(EMainScreenList.PRESENCE_CHANGE)
            Events.SHOW_BUDDY_SELECTOR -> showBuddySelector()
            // This takes the same permission check and picker path as the SMS button.
            Events.SHOW_CONTACT_SELECTOR -> presenter.checkPermissionsAndShowSmsPicker()
            Events.SHOW_SMS_PICKER -> showScreenForResult(EMainScreenList.SMS_PICKER, Bundle())
            Events.SHOW_CONTACT_PICKER -> showScreenForResult(EMainScreenList.CONTACT_PICKER, Bundle())
            Events.GO_TO_CONTACT_EDIT_SCREEN -> coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONTACT_EDIT)
            Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> coordinator.flow(event.data as Bundle).goTo(EMainScreenList.XMPP_BUDDY_ADD)
            // These events need no change on this screen.
            Events.REMOTE_PRESENCE_UPDATE, Events.MESSAGE_RECEIVED, Events.FILTER_TYPE_CHANGED -> {}
        }
    }

    override fun getPresenterClass(): Class<out ConversationListPresenter> = ConversationListPresenter::class.java
}
