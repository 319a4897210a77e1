/*
 * Shows the friends tab: a friend list fed by FriendTabPresenter, a strip of pending buddy
 * requests with accept-all and decline-all buttons, and a floating button for adding a friend. The
 * screen subscribes to the presenter in onStart and unsubscribes in onStop. While subscribed,
 * presenter events replace adapter data and recompute which panels are visible. Search state
 * arrives as messages from the contact root screen and is kept in isSearchViewOpen. An open search
 * hides the request strip, the alphabet indexer and the add button. Item taps open contact
 * details; long presses open an options popup, but only outside tablet mode.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.isSipFriend
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.genband.FriendEditPresenter
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

/**
 * Implements ICareAboutOnlineFilter by passing the availability filter straight through to the
 * presenter.
 */
@Layout(R.layout.friend_tab_screen_layout)
class FriendTabScreen : AbstractScreen<FriendTabPresenter>(), ICareAboutOnlineFilter {

    /**
     * Read from BriaGraph on every access; the !! throws if the graph holds no contact module at
     * that moment.
     */
    private val genbandContactModule: GenbandContactModule
        get() = BriaGraph.genbandContactModule!!

    private val genbandNameFormatter: GenbandNameFormatterHolder
        get() = BriaGraph.genbandNameFormatterHolder

    private val branding: Branding
        get() = BriaGraph.branding

    private val buddies: Buddies
        get() = BriaGraph.buddies

    /**
     * Injected views are lateinit, so they must not be touched before injection; onCreate uses
     * them only after calling super.onCreate.
     */
    @InjectView(R.id.friend_tab_screen_layout_recycler)
    private lateinit var friendRecycler: FastScrollerRecyclerView

    @InjectView(R.id.friend_list_screen_no_data)
    private lateinit var noData: TextView

    @Clickable
    @InjectView(R.id.friend_list_add_button)
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    private lateinit var addButton: FloatingActionButton

    @InjectView(R.id.friend_request_recycler)
    private lateinit var friendRequestRecycler: RecyclerView

    @Clickable
    @InjectView(R.id.friend_requests_button_decline_all)
    private lateinit var buttonDeclineAll: Button

    @Clickable
    @InjectView(R.id.friend_requests_button_accept_all)
    private lateinit var buttonAcceptAll: Button

    @Clickable
    @InjectView(R.id.friend_requests_button_container)
    private lateinit var friendRequestsButtons: LinearLayout

    @InjectView(R.id.friend_request_root_container)
    private lateinit var friendRequestRootContainer: RelativeLayout

    /**
     * Created in onCreate together with friendRequestAdapter. onPresenterEvent uses both, so
     * events must not arrive before onCreate has run.
     */
    private lateinit var adapter: FriendAdapter

    /**
     * True while a search is shown. It changes only through setSearchViewOpen, which also
     * refreshes the indexer and the add button.
     */
    private var isSearchViewOpen = false

    private lateinit var friendRequestAdapter: BuddyRequestAdapter

    override fun getPresenterClass() = FriendTabPresenter::class.java

    /**
     * Events whose type is not FriendTabPresenter.Events are dropped. LIST_UPDATED pushes the new
     * data and then refreshes the request strip, the indexer and the empty state. REQUESTS_UPDATED
     * refreshes only the request list and the strip.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val type = event.type
        if (type !is FriendTabPresenter.Events) return
        Log.i(TAG, "Presenter Event: ${type.name}")
        when (type) {
            FriendTabPresenter.Events.LIST_UPDATED -> {
                adapter.setData(presenter.data)
                setVisibilities()
                updateIndexerVisibility()
                updateRecyclerVisibility()
            }
            // Assumes event.data is a String; the cast throws for any other payload.
            FriendTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)

            FriendTabPresenter.Events.REQUESTS_UPDATED -> {
                friendRequestAdapter.setItems(presenter.buddyRequestItems)
                setVisibilities()
            }
            else -> {
            }
        }
    }

    override fun getTitle(): String {
        return getString(R.string.tFriends)
    }

    /**
     * The adapters are built from presenter data, so the presenter must already exist here. Scroll
     * position saved by onSaveState under RECYCLER_STATE is handed to the layout manager once the
     * adapter is attached; on a first start the state is null.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        MultiStateViewHelper.setBriaTheme(friendRecycler)
        friendRecycler.layoutManager = PatchedLinearLayoutManager(activity)
        friendRequestAdapter = BuddyRequestAdapter(presenter.buddyRequestItems, ::onBuddyRequestClicked, branding)
        friendRequestRecycler.adapter = friendRequestAdapter
        adapter = FriendAdapter(
                genbandNameFormatter.current,
                genbandContactModule,
                ::onItemClick,
                ::onItemLongClick,
                branding,
                presenter.data,
                presenter.adapterState
        )
        friendRecycler.adapter = adapter
        friendRecycler.layoutManager?.onRestoreInstanceState(state?.getParcelable(RECYCLER_STATE))
        updateAddButtonVisibility()
    }

    /**
     * Passes the request URI under "BUDDY_REQUEST_URI". The result screen is then built by
     * createDialogForResult.
     */
    private fun onBuddyRequestClicked(buddyRequest: BuddyRequest) {
        val bundle = Bundle()
        bundle.putString("BUDDY_REQUEST_URI", buddyRequest.uri)
        showScreenForResult(EMainScreenList.GENBAND_BUDDY_REQUEST_ACTIONS, bundle)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    override fun onSaveState(bundle: Bundle) {
        super.onSaveState(bundle)
        bundle.putParcelable(RECYCLER_STATE, friendRecycler.layoutManager?.onSaveInstanceState())
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * The request strip shows only when the presenter allows it and no search is open. The
     * accept-all and decline-all buttons depend on the presenter alone. invalidateMenu makes the
     * options menu rebuild after each change.
     */
    private fun setVisibilities() {
        val visible = presenter.isFriendRequestRecyclerContainerVisible()
        if (visible && !isSearchViewOpen)
            friendRequestRootContainer.visibility = View.VISIBLE
        else
            friendRequestRootContainer.visibility = View.GONE

        friendRequestsButtons.visibility =
                if (presenter.isFriendRequestButtonsContainerVisible())
                    View.VISIBLE
                else
                    View.GONE

        invalidateMenu()
    }

    /**
     * With zero friend items, the list is hidden and noData shows the empty-friends text;
     * otherwise the list is shown and noData is hidden.
     */
    private fun updateRecyclerVisibility() = when {
        presenter.data.items.isEmpty() -> {
            friendRecycler.setVisible(false)
            noData.setVisible(true)
            noData.setText(R.string.tFriendsEmpty)
        }
        else -> {
            friendRecycler.setVisible(true)
            noData.setVisible(false)
        }
    }

    /**
     * Dispatches the add, accept-all and decline-all buttons. A click on the button container
     * matches no branch and does nothing here.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.friend_list_add_button -> handleAddFriend()
            R.id.friend_requests_button_accept_all -> presenter.acceptAllFriendRequests()
            R.id.friend_requests_button_decline_all -> presenter.declineAllFriendRequests()
        }
    }

    /**
     * The delete confirmation reads "FRIEND_ID" from data with !!, so it must be shown with a
     * bundle carrying that key, as showOptionsDialog does. It cannot be cancelled by back or an
     * outside tap; "No" only closes it.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            DIALOG_DELETE -> AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureDialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes) { _, _ -> presenter.deleteFriend(data!!.getString("FRIEND_ID")!!) }
                    .setNegativeButton(R.string.tNo, null)
                    .create()
            // Hosts the friend edit screen inside a dialog with the caller's bundle;
            // goToFriendEditScreen uses it in tablet mode.
            DIALOG_FRIEND_EDIT -> ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.FRIEND_EDIT_SCREEN)
                    .style(4)
                    .bundle(data)
                    .build()
            else -> super.createDialog(which, data)
        }
    }

    /**
     * Only the buddy request action screen is built here, without a title; every other screen goes
     * to the base class.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        return when (whichScreen) {
            EMainScreenList.GENBAND_BUDDY_REQUEST_ACTIONS -> {
                ScreenHolderDialog.builder(activity)
                        .screen(EMainScreenList.GENBAND_BUDDY_REQUEST_ACTIONS)
                        .style(8)
                        .showTitle(false)
                        .bundle(data)
                        .build()
            }
            else -> super.createDialogForResult(whichScreen, data)
        }
    }

    /**
     * The popup is anchored below and centred on the pressed row. The SMS entry is removed,
     * leaving IM, delete, edit and view as the handled ids.
     */
    private fun showOptionsDialog(view: View, item: FriendDataObject) {
        val menu = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        menu.inflate(R.menu.friend_list_operations)
        menu.menu.removeItem(R.id.contact_option_sms)

        menu.onMenuItemClickWithCatch {
            when (it.itemId) {
                R.id.contact_option_im -> sendIm(item)
                R.id.contact_option_delete -> {
                    val bundle = Bundle().apply {
                        putString("FRIEND_ID", item.uniqueIdentifier)
                    }
                    showDialog(DIALOG_DELETE, bundle)
                }
                R.id.contact_option_edit -> viewEditScreen(item)
                R.id.contact_option_view -> showDetailsScreen(item)
            }
        }

        showPopupMenu(menu)
    }

    /**
     * SIP friends are looked up in buddies by uniqueIdentifier and opened as BUDDIES with the
     * buddy's contact id. The !! and the cast to SipBuddy throw if the identifier is null or the
     * lookup does not yield a SipBuddy. Other friends are opened as FRIENDS keyed by
     * uniqueIdentifier.
     */
    private fun showDetailsScreen(item: FriendDataObject) {
        val bundle = Bundle()
        if (item.isSipFriend) {
            val uniqueIdentifier = item.uniqueIdentifier
            val buddyByNewKey = buddies.getBuddyByNewKey(uniqueIdentifier!!)
            bundle.apply {
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                putString("CONTACT_ID", (buddyByNewKey as SipBuddy).contactId)
            }
        } else {
            bundle.apply {
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
                putString("FRIEND_KEY", item.uniqueIdentifier)
            }
        }
        coordinator.flow(bundle).goTo(EMainScreenList.CONTACT_DISPLAY)
    }

    /**
     * Opens the edit screen in add mode with no FRIEND_KEY, so no existing friend is referenced.
     */
    private fun handleAddFriend() {
        val bundle = Bundle().apply {
            putSerializable(FriendEditPresenter.SCREEN_MODE_KEY, FriendEditPresenter.ScreenMode.ACTION_ADD)
            putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
        }
        goToFriendEditScreen(bundle)
    }

    private fun viewEditScreen(item: FriendDataObject) {
        val bundle = Bundle().apply {
            putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
            putString("FRIEND_KEY", item.uniqueIdentifier)
            putSerializable(FriendEditPresenter.SCREEN_MODE_KEY, FriendEditPresenter.ScreenMode.ACTION_EDIT)
        }
        goToFriendEditScreen(bundle)
    }

    /**
     * In tablet mode the edit screen appears as DIALOG_FRIEND_EDIT over this tab; otherwise the
     * coordinator navigates to it as a full screen.
     */
    private fun goToFriendEditScreen(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(DIALOG_FRIEND_EDIT, bundle)
        } else {
            coordinator.flow(bundle).goTo(EMainScreenList.FRIEND_EDIT_SCREEN)
        }
    }

    /**
     * Only messages from CONTACT_ROOT_SCREEN are acted on. The three keys are checked
     * independently and in order, so a message carrying both SEARCH_VALUE_KEY and SEARCH_CLOSE_KEY
     * ends with empty text and the search closed. Clearing empties the text but keeps the search
     * open.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender == EMainScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                val searchText = message.getString("SEARCH_VALUE_KEY")
                // A null search value is stored as an empty string.
                presenter.searchText = searchText ?: ""
                setSearchViewOpen(true)
            }
            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                presenter.searchText = ""
                setSearchViewOpen(false)
            }
            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.searchText = ""
                setSearchViewOpen(true)
            }
            setVisibilities()
        }
    }

    private fun onItemClick(item: FriendDataObject) = showDetailsScreen(item)

    /**
     * Long presses are ignored in tablet mode, so the options popup is reachable only on phones.
     */
    private fun onItemLongClick(view: View, item: FriendDataObject) {
        if (!isInTabletMode) {
            showOptionsDialog(view, item)
        }
    }

    /**
     * Without an active account that can send IMs, only a toast is shown. Otherwise the friend key
     * goes in a one-element BUDDY_IDS list. The conversation type is SIP when Participant reports
     * a Sip account type and XMPP in every other case.
     */
    private fun sendIm(item: FriendDataObject) = if (presenter.canSendImActiveItem()) {
        val args = Bundle()
        val list = ArrayList<String>()
        val friendKey = FriendUtils.getFriendKey(item)
        list.add(friendKey)
        args.putStringArrayList("BUDDY_IDS", list)
        val rosterChatType = if (Participant(friendKey).type === EAccountType.Sip)
            ChatType.SIP
        else
            ChatType.XMPP
        args.putInt("CONVERSATION_TYPE", rosterChatType.typeId)
        coordinator
                .flow(args)
                .goTo(EMainScreenList.CONVERSATION)
    } else
        toastLong(getString(R.string.tNoAccountActive))

    /**
     * The getter and setter read and write the presenter's buddyFilterType directly, so the
     * presenter owns the filter.
     */
    override fun getBuddyAvailability() = presenter.buddyFilterType

    override fun setBuddyAvailability(buddyAvailability: BuddyAvailability) {
        presenter.buddyFilterType = buddyAvailability
    }

    private fun setSearchViewOpen(value: Boolean) {
        isSearchViewOpen = value
        updateIndexerVisibility()
        updateAddButtonVisibility()
    }

    private fun updateAddButtonVisibility() {
        addButton.setVisible(!isSearchViewOpen)
    }

    /**
     * The indexer shows only with no search open and more than 10 friends: 11 items show it, 10 do
     * not.
     */
    private fun updateIndexerVisibility() {
        val shouldBeVisible = !isSearchViewOpen && presenter.data.items.size > 10
        friendRecycler.setAlphabetIndexerVisibility(shouldBeVisible)
    }

    companion object {
        private const val TAG = "FriendTabScreen"
        /**
         * Dialog ids passed to showDialog and matched in createDialog.
         */
        const val DIALOG_DELETE = 0x1
        const val DIALOG_FRIEND_EDIT = 0x2

        /**
         * Expands to "FriendTabScreen.RECYCLER_STATE"; onSaveState writes it and onCreate reads it
         * back.
         */
        private const val RECYCLER_STATE = "$TAG.RECYCLER_STATE"
    }

}
