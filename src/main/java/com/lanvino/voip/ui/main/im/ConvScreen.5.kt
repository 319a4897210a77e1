package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConvPresenter.Events
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen <Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener,
    ComposeMessageView.ActionsController {


    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.conversation_screen_tvContactName)
    @ColorTextContrasted(ESetting.ColorNavBar)
    lateinit var mTitleView: TextView

    @InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView

    @InjectView(R.id.conversation_screen_msel_toolbar)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    private lateinit var mSelectToolbar: LinearLayout

    @InjectView(R.id.conversation_screen_msel_number)
    @ColorTextContrasted(ESetting.ColorNavBar)
    private lateinit var mSelectNumber: TextView

    @Clickable
    @InjectView(R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants)
    private lateinit var expandedParticipantsContainer: ViewGroup

    private lateinit var adapter: ConvAdapter

    private lateinit var layoutManager: LinearLayoutManager

    private var lastListState: Bundle? = null

    private var lastLongClickedItemId = -1L

    /**
     * Plain taps toggle an item only while at least one message is already selected; outside
     * selection mode they do nothing here.
     */
    private fun onItemClicked(aPosition: Int) {
        if (adapter.selectedMessageCount > 0) {
            adapter.toggleSelectionByIndex(aPosition)
        }
    }

    /**
     * A long press starts selection mode only when nothing is selected yet. Once selection is
     * active, it behaves like a plain tap and toggles the item.
     */
    private fun onItemLongClicked(aPosition: Int) {
        if (adapter.selectedMessageCount == 0) {
            adapter.toggleSelectionByIndex(aPosition)
        } else {
            onItemClicked(aPosition)
        }
    }

    override fun onPresenterEvent(e: PresenterEvent) {
        Log.d(TAG, "OnPresenterEvent " + (e.type as Events).name)
        when (e.type as Events?) {
            Events.GO_UP -> {
                // The "not typing" notification is sent before leaving, whether or not navigation
                // happens.
                presenter.sendTypingNotification(false)
                // Navigation happens only when the screen is showing and not embedded in a call
                // screen. It is posted 500 ms later rather than run immediately.
                if (isVisible && !isInsideCallScreen()) {
                    post({ coordinator.flow().goUp() }, 500)
                }
            }
            Events.CONVERSATION_UPDATED -> updateScreen()
            Events.SELECT_CONVERSATION_IN_LIST -> selectConversationInList(e.data as SelectConversation)
            Events.SET_INPUT_TEXT -> setInputText((e.data as Editable?))
            Events.TITLE_UPDATED -> {
                // Title text carried by the event takes priority; without it, the title comes from
                // the presenter.
                mTitleView.text = if (e.data != null) e.data as String else presenter.title
                invalidateMenu()
            }
            Events.INVALIDATE_MENU -> invalidateMenu()
            // With null data nothing happens. On tablets the contact editor opens as a dialog;
            // otherwise it opens as a screen in the navigation flow.
            Events.GO_TO_CONTACT_EDIT_SCREEN -> {
                (e.data as Bundle?)?.let { chatParticipant ->
                    if (isInTabletMode) {
                        showDialog(851969, chatParticipant)
                    }
                    else {
                        coordinator.flow(chatParticipant).goTo(EMainScreenList.CONTACT_EDIT as IScreenEnum)
                    }
                }
            }

            Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> if (e.data != null) coordinator.flow(e.data as Bundle).goTo(
                EMainScreenList.XMPP_BUDDY_ADD as IScreenEnum
            )

            Events.ON_IM_ERROR -> toastLong((e.data as BriaError).description)

            Events.SHOW_XMPP_NUMBER_CHOOSER -> {
                // Null data here throws a NullPointerException instead of being ignored.
                val xmppBuddy: XmppBuddy = (e.data as XmppBuddy?).let { it!! }
                val data = Bundle()
                data.putBundle("IN_BUDDY_KEY", xmppBuddy.key.toBundle())
                showScreenForResult(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY, data)
            }

            Events.SHOW_TOAST -> {
                // Data may be either a string resource id or a literal text. Any other type shows
                // no toast.
                if ((e.data is Int)) {
                    toastShort((e.data as Int?)!!)
                }
                if (e.data is String) {
                    toastShort(e.data as String)
                }
            }

            // Selection is cleared even when there is nothing to forward (null data), so the
            // selection toolbar never lingers.
            Events.FORWARD_MESSAGES -> {
                if (e.data != null) {
                    coordinator.flow()
                        .withBundle(e.data as Bundle)
                        .goTo(EMainScreenList.CONVERSATION as IScreenEnum)
                }
                adapter.clearSelection()
            }
            Events.START_CONVERSATION -> {
                if (e.data != null) {
                    coordinator.flow()
                        .withBundle(e.data as Bundle)
                        .goTo(EMainScreenList.CONVERSATION as IScreenEnum)
                }
            }
            // Sending ability is rechecked on every chat-state change. Rooms and group chats
            // rebuild the whole action bar, while one-to-one chats only refresh the compose
            // actions.
            Events.CHAT_STATE_CHANGED -> {
                updateComposeTextView(canSendMessage(false))
                if (presenter.isChatRoom || presenter.isGroupChat) {
                    setupActionBar()
                }
                else {
                    composeView.invalidateActions()
                }
                invalidateMenu()
            }
            Events.UPDATE_ACTION_BAR -> setupActionBar()

            // The word is appended after a single space, even when the compose field is empty.
            Events.ADD_MESSAGE_WORD -> composeView.compose.setText(composeView.compose.text.toString() + " " + e.data)
            Events.CLEAR_SELECTION -> adapter.clearSelection()
            Events.GO_TO_CHAT_ROOM -> coordinator.flow(e.data as Bundle).goTo(EMainScreenList.CONVERSATION as IScreenEnum)

            // When copying is not permitted, nothing is copied and no toast is shown, but the
            // selection is still cleared.
            Events.SEND_TO_CLIPBOARD -> {
                if(presenter.mdmAllowsCopying) {
                    val copyMessage = e.data as InstantMessageDataProvider.GetSelectedMessagesAsStringResult?

                    sendTextToClipboard(copyMessage!!.text)
                    // The toast tells the user whether the whole selection made it to the
                    // clipboard or only part of it.
                    if (copyMessage.someWereSkipped)
                        toastShort(R.string.tSomeOfTheMessagesWereNotCopied)
                    else
                        toastShort(R.string.tMessagesCopiedToClipboard)
                }
                adapter.clearSelection()
            }

            Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD -> sendTextToClipboard(e.data as String)

            Events.CLOSE_SEARCH_VIEW -> mSearchView.close()

            else -> {}
        }
    }

    /**
     * When sending is disabled, the hint explains why for rooms and group chats. Any other
     * conversation gets an empty hint.
     */
    private fun updateComposeTextView(canSend: Boolean) {
        if (canSend) {
            composeView.setInputEnabled(true, getString(R.string.tTypeToCompose))
        }
        else {
            composeView.setInputEnabled(
                false,
                if ((presenter.isChatRoom)) getString(R.string.tRoomNotAvailable) else if (presenter.isGroupChat) getString(
                    R.string.tBuddiesGroupChatNotCapable
                ) else ""
            )
        }
    }

    /**
     * The conversation is validated before the screen and the message list are refreshed. The
     * hyperlink setting is applied before the reload so the reloaded messages use it.
     */
    override fun onResume() {
        super.onResume()
        hideKeyboard()
        presenter.validateConversation()
        updateScreen()
        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())
        adapter.reloadConversationMessages()
    }

    override fun onSaveState(state: Bundle) {
        super.onSaveState(state)
        // The list's scroll position is saved together with the conversation id below, so the two
        // always travel as one pair.
        state.putParcelable(LAYOUT_CONVERSATION_STATE, layoutManager.onSaveInstanceState())
        state.putLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, presenter.id)
        state.putBoolean(LAYOUT_NEW_MESSAGES_STATE, mMoreMessagesContainer.visibility == View.VISIBLE)
        state.putBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, expandedParticipantsContainer.isVisible)
        state.putBundle(CONV_SCREEN_SEARCH_STATE, mSearchView.saveState())
        state.putLong(LAST_LONG_CLICKED_ID, lastLongClickedItemId)
    }

    /**
     * Everything list-related is restored only when a saved list layout exists; search text and
     * the last long-clicked id are restored regardless. Missing values fall back to -1 or false.
     */
    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)
        (state.getParcelable<Parcelable?>(LAYOUT_CONVERSATION_STATE))?.let {
            // The saved layout is kept paired with the conversation id it was taken from, so a
            // later restore can tell whether it belongs to the conversation now shown. A missing
            // id reads as -1.
            lastListState = Bundle().apply {
                putParcelable(LAYOUT_CONVERSATION_STATE, it)
                putLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, state.getLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, -1))
            }
            mMoreMessagesContainer.visibility = if(state.getBoolean(LAYOUT_NEW_MESSAGES_STATE, false)) View.VISIBLE else View.GONE
            setExpandedParticipantsPanelVisibility(state.getBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, false))
        }
        mSearchView.restoreState(state.getBundle(CONV_SCREEN_SEARCH_STATE))
        lastLongClickedItemId = state.getLong(LAST_LONG_CLICKED_ID, -1)
    }

    class SelectConversation(val conversation: Conversation)

    /**
     * The selection toolbar and the normal toolbar are mutually exclusive: a count of 0 shows the
     * normal toolbar, and any other count shows the selection toolbar with that number.
     */
    private fun updateSelectionToolbar(selectedMessages: Int) {
        mSelectDelete.setVisible(presenter.isDeleteSelectedMessagesVisible)
        mSelectNumber.text = selectedMessages.toString()

        if(selectedMessages == 0) {
            mSelectToolbar.visibility = View.GONE
            mToolbar.visibility = View.VISIBLE
        } else {
            mSelectToolbar.visibility = View.VISIBLE
            mToolbar.visibility = View.GONE
        }
    }

    companion object {

        private val TAG = "ConvScreen"

        private val LAYOUT_CONVERSATION_STATE = "LAYOUT_CONVERSATION_STATE"
        private val LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"
        private val LAYOUT_NEW_MESSAGES_STATE = "LAYOUT_NEW_MESSAGES_STATE"
        private val KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE = "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"
        private val CONV_SCREEN_SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"
        private val LAST_LONG_CLICKED_ID = "LAST_LONG_CLICKED_ID"
    }
}
