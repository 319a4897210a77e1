package com.lanvino.voip.ui.main.im

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> :
        AbstractScreen<Presenter>(),
        View.OnKeyListener,
        ComposeMessageView.ActionsController {

    private lateinit var adapter: ConvAdapter

    private lateinit var chatRoomMentionsAdapter: ChatRoomMentionsAdapter

    @InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView

    @InjectView(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView

    @InjectView(R.id.conversation_screen_llTypingContainer)
    private lateinit var typingContainer: TypingIndicator

    /**
     * Holds the id of the message whose context menu was last opened. It stays -1 until a menu
     * opens, and is read later when a single-message forward result comes back.
     */
    private var lastLongClickedItemId: Long = -1

    class SelectConversation(val conversation: Conversation)

    private fun updateLastUnsentMessage() {
        val lastUnsentMessage: Editable? = presenter.lastUnsentMessage

        /**
         * The text is rewritten only when the stored draft differs from what the compose field
         * already holds, so an unchanged draft does not reset the caret or the field's state.
         */
        if (lastUnsentMessage != composeView.compose.text) {
            // A null or empty draft clears the field rather than passing null to setText.
            if (!TextUtils.isEmpty(lastUnsentMessage)) {
                composeView.compose.setText(lastUnsentMessage)
            } else {
                composeView.compose.setText("")
            }
        }
    }

    private fun selectConversationInList(selectConversation: SelectConversation) {
        if (isInTabletMode() && !isInsideCallScreen()) {
            sendMessageObject(selectConversation, EMainScreenList.CONVERSATION_LIST)
        }
    }

    private fun animateTyping(showAnimation: Boolean) {
        if (showAnimation) {
            val hasChatRoom = presenter.chatRoom != null
            typingContainer.start(hasChatRoom)
        } else {
            typingContainer.stop()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.conversation_screen_participants_panel_condensed_participants_button_show ->
                    setExpandedParticipantsPanelVisibility(true)
            R.id.conversation_screen_participants_panel_expanded_participants_hide_button ->
                    setExpandedParticipantsPanelVisibility(false)
            R.id.send_message -> sendMessage()
            R.id.compose_message_send_doc -> {
                showScreenForResult(EMainScreenList.FILE_PICKER)
            }
            R.id.compose_message_send_image -> {
                val args = Bundle()
                args.putString("SENDER_NAME", presenter.title)
                showScreenForResult(EMainScreenList.GALLERY, args)
            }
            // Scrolls to the last item of the adapter.
            R.id.conversation_screen_more_messages_container ->
                    recyclerList.scrollToPosition(adapter.itemCount - 1)
            R.id.conversation_screen_msel_back -> adapter.clearSelection()
            R.id.conversation_screen_msel_copy -> presenter.prepareSelectedMessagesForCopying()
            // Confirmation dialog for deleting the selected messages
            R.id.conversation_screen_msel_del -> showDialog(13631490)
            R.id.conversation_screen_msel_forward -> openForwardToDialog()
        }
        // Runs after local handling, so the base screen still sees every click, including ones
        // handled above.
        super.onClick(v)
    }

    /**
     * Returns null for unknown actions. Debug builds also report them through CrashInDebug.
     */
    override fun onActionVisibilityCheck(actionId: Int): Boolean? {
        return when (actionId) {
            R.id.add_file -> presenter.paperClipButtonVisible
            R.id.send_quick_response -> presenter.quickResponsesMenuItemVisible
            else -> {
                CrashInDebug.with("ConvScreen", "Action with ID: $actionId not handled!")
                null
            }
        }
    }

    override fun onActionClicked(actionId: Int): View? {
        return when (actionId) {
            R.id.add_file -> {
                // Each call inflates a fresh view with no parent. The caller decides where it is
                // attached.
                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.message_input_file_picker, null)
                view.findViewById<ImageView>(R.id.compose_message_send_doc)
                        .setOnClickListener(this)
                view.findViewById<ImageView>(R.id.compose_message_send_image)
                        .setOnClickListener(this)
                view
            }
            R.id.send_quick_response -> {
                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.message_input_quick_responses, null)
                val listView = view.findViewById<RecyclerView>(R.id.quick_responses_list)
                val responses =
                        listOf(
                                        R.string.tCannedIM1,
                                        R.string.tCannedIM2,
                                        R.string.tCannedIM3,
                                        R.string.tCannedIM4,
                                        R.string.tCannedIM5,
                                        R.string.tCannedIM6,
                                        R.string.tCannedIM7,
                                        R.string.tCannedIM8,
                                        R.string.tCannedIM9,
                                        R.string.tCannedIM10
                                )
                                .map { getString(it) }
                                .filter { it.isNotEmpty() }

                val adapter =
                        QuickResponseImAdapter(responses,
                                               getBranding(),
                                               {
                                                   // Concat previous text, so we don't erase any
                                                   // content inside
                                                   val currentText =
                                                           composeView.compose.text.toString()
                                                   // Selection bounds are read before setText, because
                                                   // setText resets the selection; reading them
                                                   // afterwards would lose where the user's caret or
                                                   // highlighted range was.
                                                   val selectionBeginning =
                                                           composeView.compose.selectionStart
                                                   val selectionEnd =
                                                           composeView.compose.selectionEnd

                                                   // The quick response replaces the current selection,
                                                   // or is inserted at the caret when start equals end,
                                                   // keeping the text on both sides. With "Hi |there"
                                                   // and the caret at 3, choosing "OK" gives "Hi
                                                   // OKthere" with the caret at 5.
                                                   composeView.compose.setText(currentText.substring(
                                                           0,
                                                           selectionBeginning
                                                   ) + it + currentText.substring(selectionEnd))

                                                   // The caret goes to just after the inserted
                                                   // response, which is selectionBeginning plus the
                                                   // response length.
                                                   var newPosition =
                                                           selectionBeginning + it.length

                                                   // The cap of 1000 applies only to the caret, not to
                                                   // the text: the inserted text is kept in full and
                                                   // only the selection is clamped to 1000, with a
                                                   // toast telling the user the limit was reached.
                                                   if (newPosition > 1000) {
                                                       Toast.makeText(activity, R.string
                                                               .tMaximumLengthOfMessageReached,
                                                               Toast.LENGTH_LONG).show()
                                                       newPosition = 1000
                                                   }

                                                   composeView.compose.setSelection(newPosition)
                                                   composeView.compose.requestFocus()
                                               }
                        )
                listView.adapter = adapter
                listView.layoutManager = LinearLayoutManager(activity)
                // Reported every time the quick-response panel is built, not when a response is
                // chosen.
                BIAnalytics.get().reportUIClick("quick-responses-used-in-chat")
                view
            }
            else -> {
                CrashInDebug.with("ConvScreen", "Action with ID: $actionId not handled!")
                null
            }
        }
    }

    /**
     * Hides the keyboard so the action panel is not covered by it.
     */
    override fun onActionShown() {
        hideKeyboard()
    }

    /**
     * Builds the long-press menu for the message at the given position. If there is no message
     * there, it shows a toast and adds no items.
     */
    private fun onCreateContextMenu(menu: ContextMenu, position: Int) {
        val message: MessageListItemData? = presenter.dataProvider.getMessageAtPosition(position)

        if (message == null) {
            Log.e("ConvScreen", "onCreateContextMenu: No message at position $position!")
            toastShort(R.string.tMessageNotFound)
            return
        }

        // Recorded before the menu items are built, so that a forward picked from this menu can
        // later find its message in onNewMessage.
        lastLongClickedItemId = message.id

        // Delete is offered only for these chat types; other types get no delete item.
        if ((presenter.type == ChatType.XMPP) ||
                        (presenter.type == ChatType.SIP) ||
                        (presenter.type == ChatType.SMS) ||
                        (presenter.type == ChatType.SMS_API)
        ) {
            menu.add(0, 1, 0, R.string.tDelete)
                    .setOnMenuItemClickListener(menuListener)
        }

        if (presenter.mdmAllowsCopying) {
            menu.add(0, 4, 0, R.string.tCopyText)
                    .setOnMenuItemClickListener(menuListener)
        }

        // Forwarding is hidden inside the call screen. A file transfer can be forwarded only when
        // it is flagged as valid for forwarding.
        if (!isInsideCallScreen() && (!message.isTransfer() || message.isTransferValidForForwarding)
        ) {
            menu.add(0, 3, 0, R.string.tForward)
                    .setOnMenuItemClickListener(menuListener)
        }

        menu.add(0, 5, 0, R.string.tViewDetails)
                .setOnMenuItemClickListener(menuListener)
        menu.add(0, 2, 0, R.string.tSelect)
                .setOnMenuItemClickListener(menuListener)

        // Resend items appear only for messages that failed to send.
        if (message.errorFailedToSend) {
            menu.add(0, 6, 0, R.string.tResend)
                    .setOnMenuItemClickListener(menuListener)
            menu.add(0, 7, 0, R.string.tResendAll)
                    .setOnMenuItemClickListener(menuListener)
        }
    }

    private fun sendMessage(): Boolean {
        // On a Wi-Fi-only registration with no Wi-Fi, the warning is shown and nothing is sent, so
        // the draft stays in the field.
        if (presenter.isWifiOnlyRegistration() && presenter.noWiFiConnectivity()) {
            checkWiFiWarning()
            return false
        }
        if (!canSendMessage(true)) {
            return false
        }

        // Display names in the compose text are turned back into mention markup before sending, so
        // mentions reach the presenter in resolved form.
        val rawMessageWithMentions = composeView.compose.text
        val messageWithResolvedMentions: CharSequence =
                replaceDisplayNamesWithMentions(rawMessageWithMentions)

        val isMessageSent = presenter.sendMessage(messageWithResolvedMentions.toString())

        // The field and the stored draft are cleared only after a successful send, so a failed
        // send keeps the user's text.
        if (isMessageSent) {
            composeView.compose.setText("")
            presenter.lastUnsentMessage = null
        }
        return isMessageSent
    }

    /**
     * A reason of 0 means sending is allowed. Any other value is a string resource shown as a
     * toast, but only when a notice is asked for and the screen is visible.
     */
    private fun canSendMessage(showNotice: Boolean): Boolean {
        val reason = presenter.canSendMessages()
        if (showNotice && (reason != 0) && isVisible) {
            toastShort(reason)
        }
        return reason == 0
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // The adapters are released after the base screen's own teardown.
        adapter.cleanup()
        chatRoomMentionsAdapter.close()
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        if (sender === EMainScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            val number = message.getString("RESULT_SELECTED_NUMBER")
            presenter.callXmppNumber(number)
        }

        // The menu is refreshed for every result from the SMS picker, even when it carries no
        // action.
        if (sender === EMainScreenList.SMS_PICKER) {
            invalidateMenu()
            if (message.containsKey("ACTION")) {
                // "FORWARD_MESSAGES" forwards the current multi-selection. "FORWARD_MESSAGE"
                // forwards only the long-clicked message, using lastLongClickedItemId. A missing
                // number list is ignored.
                if ("FORWARD_MESSAGES" ==
                                message.getString("ACTION")
                ) {
                    val numbersForForwardTo =
                            message.getParcelableArrayList<Parcelable>(
                                    "selected_numbers"
                            )
                    if (numbersForForwardTo != null) {
                        presenter.forwardSelectedSMSMessagesTo(numbersForForwardTo)
                    }
                } else if ("FORWARD_MESSAGE" ==
                                message.getString("ACTION")
                ) {
                    val numbersForForwardTo =
                            message.getParcelableArrayList<Parcelable>(
                                    "selected_numbers"
                            )
                    if (numbersForForwardTo != null) {
                        presenter.forwardSMSMessageTo(numbersForForwardTo, lastLongClickedItemId)
                    }
                }
            }
        }
    }
}
