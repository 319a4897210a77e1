/*
 * Shows the members of one chat room in a searchable list, with a button for inviting more members
 * and dialogs for choosing a number or a phone action. The screen is a thin view over
 * ChatRoomMembersPresenter. It subscribes in onCreate, passes the room id from the bundle to the
 * presenter, and builds the adapter on the presenter's data. onPresenterEvent then switches
 * between the progress bar, the list and the info text. Taps in the list go through
 * ActionsHandlerImpl to the presenter or to navigation, and results from the number chooser and
 * the member picker return through onNewMessage and onNewMessageObject to the presenter.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ChatParticipantBundler
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.visible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton

@Layout(R.layout.chat_room_members_screen)
@Menu(R.menu.chat_room_members_menu)
class ChatRoomMembersScreen : AbstractScreen<ChatRoomMembersPresenter>() {

    @InjectView(R.id.chat_room_members_screen_recycler_view) private lateinit var mRecyclerView: RecyclerView
    @InjectView(R.id.chat_room_members_screen_search_view) private lateinit var mSearchView: CustomSearchView
    @InjectView(R.id.chat_room_members_screen_info) private lateinit var mInfo: TextView
    @Clickable @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    @InjectView(R.id.chat_room_members_screen_add_member) private lateinit var mAddMember: FloatingActionButton
    @ColorProgressBar(ESetting.ColorBrandTint) @InjectView(R.id.chat_room_members_progress_bar) private lateinit var mProgressBar: ProgressBar

    private lateinit var mAdapter: ChatRoomMembersAdapter
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    /**
     * Dialog id that showPhoneItemActionsDialog passes to showDialog and that createDialog
     * compares against, so both must use this same value.
     */
    private val PHONE_ITEM_ACTIONS_DIALOG = 13631493

    /**
     * Read from BriaGraph on each access and handed to the adapter when it is built.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<ChatRoomMembersPresenter> = ChatRoomMembersPresenter::class.java

    override fun getTitle(): String = getString(R.string.tChatRoomMembers)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Subscribing before parseBundle runs initForRoom lets events raised during that call
        // reach onPresenterEvent; onDestroy undoes this with unsubscribe.
        presenter.subscribe(this)

        // Besides the room id, this restores the info text that onSaveState stored under
        // KEY_INFO_TEXT_STATE.
        parseBundle(bundle)

        mLinearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = mLinearLayoutManager

        //Setup the adapter
        val actionsHandler = ActionsHandlerImpl()
        // The adapter is built on the presenter's own data and state objects, so DATA_LOADED only
        // needs notifyDataSetChanged and never hands over a new list.
        val data = presenter.data
        val viewStateBundle = presenter.adapterState
        mAdapter = ChatRoomMembersAdapter(mRecyclerView, actionsHandler, data, viewStateBundle, branding)
        mRecyclerView.adapter = mAdapter

        //Restore scroll and search state
        if (bundle != null) {
            // Scroll state is restored only after the layout manager and adapter are attached to
            // the recycler view.
            val linearLayoutBundle = bundle.getParcelable<Parcelable>(LINEAR_LAYOUT_STATE)
            if (linearLayoutBundle != null) {
                mLinearLayoutManager.onRestoreInstanceState(linearLayoutBundle)
            }

            val searchBundle: Bundle? = bundle.getBundle(SEARCH_STATE)
            // searchBundle is null when no search state was saved.
            mSearchView.restoreState(searchBundle)
        }

        //Wire search view
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {
            }

            override fun onClosed() {
            }

            override fun onClear() {
            }

            // Each search string is sent to filterBy, and the filtered result arrives later as a
            // DATA_LOADED event.
            override fun searchFor(search: String) {
                presenter.filterBy(search)
            }
        })
        //No delay required
        mSearchView.setDelayedSearchInterval(0)

        // Hidden at start; only a DATA_LOADING event shows it.
        mProgressBar.visible = false
    }

    /**
     * A new configuration bundle may carry another room id or info text, so the same parsing runs
     * again.
     */
    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)

        //Re-read needed bundle params
        parseBundle(bundle)
    }

    /**
     * Acts only on the keys present. A room id calls initForRoom, and the info text is shown if
     * its key is present and hidden if not. For example, a bundle holding only KEY_CHAT_ROOM_ID =
     * 42 calls initForRoom(42) and hides mInfo. A null bundle changes nothing.
     */
    private fun parseBundle(bundle: Bundle?) {
        if (bundle != null) {
            if (bundle.containsKey(KEY_CHAT_ROOM_ID)) {
                presenter.initForRoom(bundle.getLong(KEY_CHAT_ROOM_ID))
            }

            if (bundle.containsKey(KEY_INFO_TEXT_STATE)) {
                mInfo.text = bundle.getString(KEY_INFO_TEXT_STATE)
                mInfo.visible = true
            } else {
                mInfo.visible = false
            }
        }
    }

    override fun onDestroy(finishing: Boolean) {
        // Unsubscribes before the base teardown, pairing with the subscribe call in onCreate.
        presenter.unsubscribe()

        super.onDestroy(finishing)
    }

    override fun onStart(savedStateBundle: Bundle?) {
        super.onStart(savedStateBundle)

        // The subscription lives in mStartStopDisposables, so it lasts only from start to stop. A
        // null emission would throw on the non-null assertion.
        presenter.addMemberVisibleObservable.subscribeOnStart(mStartStopDisposables) { visible: Boolean? ->
            mAddMember.visible = visible!!
        }

        // The adapter adds its own subscriptions to the same start/stop container.
        mAdapter.onStart(mStartStopDisposables)
    }

    override fun onStop(finishing: Boolean) {
        // The search view is closed and its handler detached only when finishing; a plain stop
        // keeps the search open and wired.
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
        super.onStop(finishing)
    }

    override fun onSaveState(b: Bundle) {
        //Save layout manager state
        b.putParcelable(LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())

        //Save search view state
        b.putBundle(SEARCH_STATE, mSearchView.saveState())

        //Save info view
        if (mInfo.visibility == View.VISIBLE) {
            // The text is stored only while visible, so after a restore parseBundle finds no key
            // and hides mInfo.
            b.putString(KEY_INFO_TEXT_STATE, mInfo.text.toString())
        }

        super.onSaveState(b)
    }

    override fun onNewMessage(bundle: Bundle, from: IScreenEnum) {
        if (from === EMainScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            // Reads the number chooser's result keys and forwards the buddy and the chosen number
            // to the presenter. The base handler still runs afterwards.
            val buddyKey = ChatParticipantBundler.fromBundle(bundle.getBundle("RESULT_BUDDY_KEY"))
            val selectedNumber = bundle.getString("RESULT_SELECTED_NUMBER")
            presenter.callXmppNumber(buddyKey, selectedNumber)
        }
        super.onNewMessage(bundle, from)
    }

    override fun onNewMessageObject(message: Any, from: IScreenEnum) {
        if (from === EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
            // Results from any other source go to the base class. A message of another type from
            // the picker would fail this cast.
            val result = message as ChatRoomMembersPickerScreen.Result
            presenter.inviteMembers(result.buddies)
        } else {
            super.onNewMessageObject(message, from)
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        if (whichScreen === EMainScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY)
                    .style(0)
                    .showTitle(false)
                    .bundle(data)
                    .build()
        } else if (whichScreen === EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
            // On phones the picker opens as a plain dialog. On tablets it becomes a popup anchored
            // to the add button, opening from its top.
            return if (!isInTabletMode) {
                ScreenHolderDialog.builder(activity)
                        .screen(whichScreen)
                        .style(4)
                        .bundle(data)
                        .build()
            } else {
                // The same decoded toolbar color is used for both the arrow and the background, so
                // the two match.
                val color = Coloring.decodeColor(presenter.getToolbarColor())
                ScreenHolderDialog.builder(activity)
                        .screen(whichScreen)
                        .anchorView(mAddMember)
                        .gravity(Gravity.TOP)
                        .arrowDirection(3)
                        .arrowColor(color)
                        .backgroundColor(color)
                        .bundle(data)
                        .build()
            }
        } else {
            return super.createDialogForResult(whichScreen, data)
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog {
        if (which == PHONE_ITEM_ACTIONS_DIALOG) {
            // Opens the phone action screen as a bottom sheet; data carries the contact name and
            // number set in showPhoneItemActionsDialog.
            return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(data)
                    .build()
        }
        return super.createDialog(which, data)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Only the search item is handled here; a null item or any other item goes to the base
        // class.
        return if (item != null && item.itemId == R.id.chat_room_members_mi_search) {
            mSearchView.open(true)
            true
        } else {
            super.onMenuItemClick(item)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.chat_room_members_screen_add_member) {
            val bundle = Bundle()
            // The picker gets the active members, and as preselected entries the tentative
            // members.
            bundle.putStringArrayList("CHAT_ROOM_MEMBERS",
                    ArrayList(presenter.activeMembers))

            //Collect buddy keys from members already invited
            val strings = BriaGraph.xmppBuddies
                    .allBuddies
                    .filter { buddy: XmppBuddy -> presenter.tentativeMembers.contains(buddy.imAddress) }
                    .map { buddy: XmppBuddy -> buddy.buddyKey }

            // tentativeMembers holds IM addresses while the picker expects buddy keys, so each
            // address is matched to a buddy. A tentative member with no matching buddy is dropped.
            // For example, tentative {a@x} and a buddy with imAddress a@x and key K1 give ["K1"].
            bundle.putStringArrayList("INITIALLY_SELECTED_BUDDIES",
                    ArrayList(strings))

            showScreenForResult(EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN, bundle)
        }
        // The base handler runs for every click, including the add button.
        super.onClick(v)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Every event sent to this screen must carry a ChatRoomMembersPresenter.Events type, or
        // this cast throws.
        val eventType = event.type as ChatRoomMembersPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + eventType.name)
        when (eventType) {
            ChatRoomMembersPresenter.Events.DATA_LOADING -> {
                mProgressBar.visible = true
                mRecyclerView.visible = false
                mInfo.visible = false
            }
            ChatRoomMembersPresenter.Events.DATA_LOADED -> {
                mProgressBar.visible = false

                //Show or hide the empty space "buddies not found".
                if (event.data != null) {
                    // The data flag is true when the list is empty. A null flag leaves the
                    // visibility of the list and the info text as it was.
                    val emptyData = event.data as Boolean
                    if (emptyData) {
                        mRecyclerView.visible = false
                        mInfo.visible = true
                        // An empty list while the search is open with text means "no results";
                        // otherwise the room has no members.
                        if (mSearchView.isOpen()
                            && !mSearchView.isEmpty()) {
                            mInfo.text = getString(R.string.tNoResults)
                        } else {
                            mInfo.text = getString(R.string.tChatRoomNoMembers)
                        }
                    } else {
                        mRecyclerView.visible = true
                        mInfo.visible = false
                    }
                }

                // Runs on every DATA_LOADED, whether or not a flag was sent.
                mRecyclerView.adapter?.notifyDataSetChanged()
            }
            ChatRoomMembersPresenter.Events.GO_UP -> coordinator.flow().goUp()
            ChatRoomMembersPresenter.Events.SHOW_MESSAGE_LONG -> toastLong(event.data as String)
            ChatRoomMembersPresenter.Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG -> showPhoneItemActionsDialog(event)
            ChatRoomMembersPresenter.Events.SHOW_SNACK -> showSnack(event.data as String)
            // The event's bundle becomes the navigation bundle for the conversation screen.
            ChatRoomMembersPresenter.Events.GO_TO_IM_CONVERSATION -> coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
            ChatRoomMembersPresenter.Events.SHOW_NUMBER_CHOOSER_FOR_CALL -> {
                // The buddy key is sent in bundle form. The chosen number returns through
                // onNewMessage, which calls callXmppNumber.
                val buddy = event.data as XmppBuddy
                val bundle = Bundle()
                bundle.putBundle("IN_BUDDY_KEY", buddy.key.toBundle())
                showScreenForResult(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY, bundle)
            }
            else -> {
            }
        }
    }

    /**
     * Puts the presenter's parameters into a bundle; showDialog then reaches createDialog with
     * PHONE_ITEM_ACTIONS_DIALOG.
     */
    private fun showPhoneItemActionsDialog(event: PresenterEvent) {
        val params = event.data as ChatRoomMembersPresenter.PhoneActionsDialogParams
        val b = Bundle()
        b.putString("KEY_CONTACT_NAME", params.contactName)
        b.putParcelable("KEY_PHONE_NUMBER", params.phoneNumber)
        showDialog(PHONE_ITEM_ACTIONS_DIALOG, b)
    }

    companion object {
        private const val TAG = "ChatRoomMembersScreen"

        /**
         * Public so callers can pass the room id that parseBundle reads.
         */
        const val KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID"
        private const val LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
        private const val SEARCH_STATE = "SEARCH_STATE"
        private const val KEY_INFO_TEXT_STATE = "INFO_TEXT_STATE"
    }

    //All Events From Adapter Handled Here
    inner class ActionsHandlerImpl : ChatRoomMembersAdapter.ActionsHandler {
        /**
         * A buddy tap opens the buddy display screen by buddy key. The other actions are passed to
         * the presenter.
         */
        override fun onBuddyClicked(buddy: XmppBuddy) {
            val bundle = Bundle()
            bundle.putString("KEY_BUDDY_ID", buddy.buddyKey)
            coordinator.flow()
                    .withBundle(bundle)
                    .goTo(EMainScreenList.XMPP_BUDDY_DISPLAY)
        }

        override fun onCallClicked(buddy: XmppBuddy) {
            presenter.call(buddy)
        }

        override fun onMessageClicked(buddy: XmppBuddy) {
            presenter.sendMessageTo(buddy)
        }

        /**
         * Removal takes the participant key, not a buddy, so it works for members without a
         * matching buddy object.
         */
        override fun onRemoveClicked(xmppChatParticipantKey: XmppChatParticipantKey) {
            presenter.removeFromChatRoom(xmppChatParticipantKey)
        }

        override fun onResendInvitationClicked(buddy: XmppBuddy) {
            presenter.resendInvitation(buddy)
        }
    }
}
