package com.lanvino.voip.ui.main.im

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFile
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen
import com.lanvino.voip.ui.main.im.filetransfer.GalleryScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen

/**
 * Conversation Screen
 *
 */
@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener, ComposeMessageView.ActionsController {
    /**
     * Holds the id of the message last long-clicked, and -1 until one has been. The single-message
     * delete, details and forward paths all read it after their dialog or picker returns, so it
     * must not be reset in between.
     */
    private var lastLongClickedItemId = -1L

    private val mRunnableImSyncLoadComplete = object : Runnable {
        override fun run() {
            fetchSyncedMsgsEnd()
        }
    }
    private lateinit var adapter: ConvAdapter

    @InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView

    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants)
    private lateinit var condensedParticipantsContainer: ViewGroup

    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants)
    private lateinit var expandedParticipantsContainer: ViewGroup

    @InjectView(R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout


    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        if (sender === EMainScreenList.BUDDY_PICKER) {
            handleBuddyPickerMessageAction(message as BuddyPickerScreen.Result)
        } else if (sender === EMainScreenList.FILE_PICKER) {
            val result: FilePickerScreen.Result = message as FilePickerScreen.Result
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            val files: List<String> = result.files
            // An empty result only shows a toast. Nothing is sent.
            if (files.isEmpty()) {
                toastShort(R.string.tNoFiles)
                return
            }

            presenter.sendFiles(files.map { file ->
                FileInfo.FilePath(file)
            })
        } else if (sender === EMainScreenList.GALLERY) {
            val result: GalleryScreen.Result = message as GalleryScreen.Result
            BIAnalytics.get().reportUIClick(" file-transfer-send")

            val galleryItems = result.galleryItems
            if (galleryItems.isEmpty()) {
                toastShort(R.string.tNoImages)
                return
            }

            // Each gallery item is sent by its URI path string, so a URI with no path becomes the
            // string "null".
            presenter.sendImages(galleryItems.map { galleryItem ->
                FileInfo.FilePath(galleryItem.uri.path.toString())
            })
        } else if (sender === EMainScreenList.CONTACT_PICKER) {
            val result: ContactPickerScreen.Result = message as ContactPickerScreen.Result
            presenter.handleAddToExisting(result.androidContact.contactId)
        } else {
            super.onNewMessageObject(message, sender)
        }
    }

    /**
     * The picker gives back the bundle this screen sent. Its "ACTION" key tells a forward apart
     * from adding participants, and a bundle without it adds participants.
     */
    private fun handleBuddyPickerMessageAction(message: BuddyPickerScreen.Result) {
        invalidateMenu()
        if (message.originalBundle.containsKey("ACTION")) {
            if (message.originalBundle.getString("ACTION") == "FORWARD_MESSAGES") {
                presenter.forwardSelectedMessages(message.buddies)
            }

            if (message.originalBundle.getString("ACTION") == "FORWARD_MESSAGE") {
                presenter.forwardMessageAtPosition(message.buddies, lastLongClickedItemId)
            }
        } else {
            // Only XMPP buddies can join, so any other kind of buddy the picker returns is
            // silently dropped.
            presenter.addParticipants(message.buddies.filterIsInstance<XmppBuddy>())
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        when (which) {
            // delete conversation
            13631492 -> {
                // A null chat room falls back to the generic confirmation text.
                val isChatRoom: Boolean = presenter.chatRoom?.kind == ChatRoom.Kind.ChatRoom
                val message: String =
                    if (isChatRoom) getString(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
                    else getString(R.string.tAreYouSureDialog)

                val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
                // This dialog cannot be cancelled, so a deletion needs an explicit Yes or No.
                alert.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.tYes)) { dialog, id -> presenter.handleDeleteConversation() }.setNegativeButton(getString(R.string.tNo)) { dialog, id -> dialog.dismiss() }
                return alert.create()
            }
            // delete the long-clicked message
            13631491 -> {
                val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
                alert.setTitle(R.string.tDelete).setMessage(getString(R.string.tDeleteMessage)).setIcon(R.drawable.ic_delete).setCancelable(true).setPositiveButton(R.string.tYes) { dialog, whichButton -> presenter.deleteSelectedMessage(lastLongClickedItemId) }.setNegativeButton(R.string.tNo) { dialog, whichButton -> dialog.dismiss() }
                return alert.create()
            }
            // delete the selected messages
            13631490 -> {
                val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
                alert.setTitle(R.string.tDelete)
                val deleteMessages: String = getString(R.string.tDeleteMessages)
                // The format string takes the selected count, for example 3 selected messages
                // fills its placeholder with 3.
                val message: String = String.format(deleteMessages, adapter.selectedMessageCount)
                alert.setMessage(message).setIcon(R.drawable.ic_delete).setCancelable(true).setPositiveButton(R.string.tYes) { dialog, whichButton -> presenter.deleteSelectedMessages() }.setNegativeButton(R.string.tNo) { dialog, whichButton -> dialog.dismiss() }
                return alert.create()
            }
            // details of the long-clicked message
            851975 -> {
                // Returns no dialog if the message no longer exists.
                val msg: MessageListItemData? = presenter.getDataProvider().getMessageWithId(lastLongClickedItemId)
                if (msg == null) {
                    return null
                }

                var name: String? = null

                // Outgoing messages name all participants as recipients. Incoming ones name only
                // their sender. For any other kind, name stays null.
                if (msg.isOutgoing || msg.isOutgoingFT) {
                    name = presenter.getParticipantNames()
                } else if (msg.isIncoming || msg.isIncomingFile) {
                    name = presenter.getParticipantName(msg.participantName)
                }

                val details: String = msg.getMessageDetails(activity, presenter.chatRoom, name)
                val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
                alert.setMessage(details).setTitle(R.string.tViewDetailsDialogHeading).setPositiveButton(R.string.tOk) { dialog, id -> dialog.dismiss() }.setCancelable(true)
                return alert.create()
            }
            // contact edit
            851969 -> {
                return ScreenHolderDialog.builder(activity).screen(EMainScreenList.CONTACT_EDIT).style(4).bundle(data).build()
            }
            // chat room details
            851974 -> {
                return ScreenHolderDialog.builder(activity).screen(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN).style(4).bundle(data).build()
            }
            else -> return super.createDialog(which, data)
        }
    }

    open fun openForwardToDialog() {
        // The draft is saved before the picker opens, so the composed text survives leaving this
        // screen.
        saveComposedText()
        val data: Bundle = Bundle()
        data.putString("ACTION", "FORWARD_MESSAGES")
        // SMS conversations forward through the SMS picker, with no choice limit or buddy type
        // set.
        if (!presenter.getType().isSMS()) {
            // If the selection holds a transfer, the picker is limited to one recipient, and file
            // transfers limit it to XMPP buddies.
            if (presenter.getDataProvider().hasTransferMessagesInSelection()) {
                data.putInt("max_number_of_choices", 1)
            }
            if (!presenter.getDataProvider().getSelectedFileTransferMessages().isEmpty()) {
                data.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
            }
            showScreenForResult(EMainScreenList.BUDDY_PICKER, data)
        } else {
            showScreenForResult(EMainScreenList.SMS_PICKER, data)
        }
    }

    open fun openForwardMessageToDialog() {
        saveComposedText()
        val data: Bundle = Bundle()
        data.putString("ACTION", "FORWARD_MESSAGE")
        if (!presenter.getType().isSMS()) {
            val message: MessageListItemData? = presenter.getDataProvider().getMessageWithId(lastLongClickedItemId)
            // The long-clicked message may have been removed meanwhile. In that case no picker
            // opens.
            if (message == null) {
                return
            }
            // A file transfer can go to only one XMPP buddy.
            if (message.isTransfer) {
                data.putInt("max_number_of_choices", 1)
                data.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
            }
            showScreenForResult(EMainScreenList.BUDDY_PICKER, data)
        } else {
            showScreenForResult(EMainScreenList.SMS_PICKER, data)
        }
    }

    private fun setInputText(text: Editable?) {
        // An empty or null text clears the field. Otherwise the cursor moves to the end of the
        // restored text.
        if (!TextUtils.isEmpty(text)) {
            composeView.compose.setText(text)
            composeView.compose.setSelection(text?.length ?: 0)
        } else {
            composeView.compose.setText("")
        }
    }

    /**
     * Exactly one of the expanded and condensed participant panels is shown at a time.
     */
    private fun setExpandedParticipantsPanelVisibility(visible: Boolean) {
        expandedParticipantsContainer.setVisible(visible)
        condensedParticipantsContainer.setVisible(!visible)
    }

    private fun updateSwipeRefresh() {
        // Pulling to refresh loads older messages. The indicator starts hidden.
        swipeRefresh.setOnRefreshListener {
            Log.d("ConvScreen", "onRefresh: ")
            adapter.loadMoreMessages()
        }
        swipeRefresh.setRefreshing(false)
    }

    /**
     * The 5000 ms fallback runs fetchSyncedMsgsEnd, so the spinner stops even if no completion
     * arrives. Setting refreshing is posted so it runs after the view has been laid out.
     */
    private fun fetchSyncedMsgsStart() {
        swipeRefresh.post { swipeRefresh.setRefreshing(true) }
        // stop the refresh indicator if the sync does not complete in time
        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000L)
    }

    private fun fetchSyncedMsgsEnd() {
        // Removing the pending fallback keeps a later sync from being cut short by an earlier
        // timeout. Calling this twice is harmless.
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        swipeRefresh.setRefreshing(false)
    }

    /**
     * Returning false lets the back key keep its normal handling after typing animation stops.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    animateTyping(false)
                }
            }
        }
        return false
    }

    /**
     * Returns true only if the permission is already held. Otherwise it requests it, and the
     * requested action continues in onRequestPermissionsResult under the same request code.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        if (!checkPermission("android.permission.WRITE_CONTACTS")) {
            requestPermission("android.permission.WRITE_CONTACTS", requestCode, getString(R.string.tPermissionContacts))
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty()) {
            return
        }
        // Only the first grant result is checked, so each request code here is expected to cover a
        // single permission. An empty result array (an interrupted request) is ignored above, so
        // no follow-up action runs.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                117 -> presenter.handleSaveBuddy()
                131 -> adapter.notifyDataSetChanged()
                // Posted so the picker opens after the permission result has been fully delivered.
                134 -> post { showScreenForResult(EMainScreenList.CONTACT_PICKER) }
                136 -> presenter.handleSaveContact()
            }
        }
    }
}
