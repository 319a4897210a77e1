package com.lanvino.voip.ui.main.im

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView.ActionsController
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), OnKeyListener, ActionsController {

    @InjectView(R.id.conversation_screen_tvContactName)
    @ColorTextContrasted(value = ESetting.ColorNavBar)
    private lateinit var mTitleView: TextView

    @InjectView(R.id.conversation_screen_private_chat_room)
    private lateinit var privateChatRoomIcon: ImageView

    @InjectView(R.id.conversation_screen_more_messages_container)
    @Clickable
    private lateinit var mMoreMessagesContainer: LinearLayout

    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants_text)
    private lateinit var condensedParticipantsText: TextView

    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants_text)
    private lateinit var expandedParticipantsText: TextView

    @InjectView(R.id.conversation_screen_participants_panel)
    private lateinit var participantsPanel: ViewGroup

    @InjectView(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView
    @InjectView(R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout
    @InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView
    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    private val settings: Settings
        get() = BriaGraph.settings
    private val branding: Branding
        get() = BriaGraph.branding
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var dividerItemDecoration: DividerItemDecoration
    private lateinit var adapter: ConvAdapter
    private var selectedMessageId = -1L

    private var menuItemClickEnabled = true
    private var lastListState: Bundle? = null
    private var lastLongClickedItemId = -1L

    private val callback = object: ConvAdapter.IInstantMessageListAdapterCallback {
        override fun joinRoom(roomInviteJid: String) {
            presenter.joinRoom(roomInviteJid)
        }

        override fun goToMessage(id: Long) {
            selectedMessageId = id
            mSearchView.close()
            updateRecyclerViewVisibility()
            // Leaving search returns to the plain conversation, which is shown without the
            // search-result dividers.
            recyclerList.removeItemDecoration(dividerItemDecoration)
        }

        override fun canSendMessage() = canSendMessage(true)

        override fun openFile(filePath: String?) {
            if (filePath == null) {
                toastLong(R.string.tNotFound)
                return
            }

            val file = FileInfo.FilePath(filePath)
            val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileProvider.getUriForFile(activity, activity.packageName, file.file)
            else
                Uri.fromFile(file.file)

            val intent = Intent(Intent.ACTION_VIEW)
            // Package files are never handed to a viewer from here; the user gets the same "no
            // handler" message as when no app can open the file.
            when (file.extension) {
                "apk" -> {
                    toastLong(R.string.tNoHandlerForFile)
                    return
                }
                else -> {
                    intent.data = fileUri
                    // The read grant lets the receiving app open the content URI. NEW_TASK lets
                    // the viewer start in its own task.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

            // With no installed app for the file type, startActivity throws
            // ActivityNotFoundException; this becomes a toast instead of a crash.
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                toastLong(R.string.tNoHandlerForFile)
            }
        }

        override fun listUpdated(desiredPosition: Int?) {
            // A non-null position means the list is jumping to a chosen message, so the one-shot
            // selection set by goToMessage is consumed here and reset to -1.
            if (desiredPosition != null)
            {
                // -1 is the "nothing selected" marker used by isMessageSelected.
                if (selectedMessageId != -1L)
                    selectedMessageId = -1
            }
            else
            {
                updateRecyclerViewVisibility()
                // The divider is added only when a filter is active and none is attached yet, so
                // repeated updates never stack a second copy; any other case removes it.
                if (!adapter.filter.isBlank() && recyclerList.itemDecorationCount == 0)
                    recyclerList.addItemDecoration(dividerItemDecoration)
                else
                    recyclerList.removeItemDecoration(dividerItemDecoration)
            }
            adapter.notifyDataSetChanged()
            swipeRefresh.isRefreshing = false

            // Restore the saved list state if it belongs to the current conversation
            if(lastListState != null && adapter.filter.isBlank()){
                Log.d(TAG, "Loading previous screen state")
                // Both the saved layout state and the conversation id come from the same bundle;
                // the state is applied only when the id matches, so switching conversations never
                // reuses another list's scroll position.
                val listState = lastListState?.getParcelable<Parcelable>(LAYOUT_CONVERSATION_STATE)
                val savedConversationId = lastListState?.getLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, -1L)
                val currConvId = presenter.getId()
                if(savedConversationId != null && savedConversationId == currConvId) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.layoutManager?.onRestoreInstanceState(listState)
                    Log.d(TAG, "scroll to last visible item: ${presenter.getLastVisibleItemPosition()}")
                    recyclerList.scrollToPosition(presenter.getLastVisibleItemPosition())
                }
                // Cleared whether or not the id matched, so a saved state is applied at most once,
                // on the first unfiltered update after it was stored.
                lastListState = null
            }else {
                Log.d(TAG, "scroll to: $desiredPosition")
                when{
                    // With no restore pending, the target row is put at the top of the visible
                    // area (offset 0). A null position leaves the scroll where it is.
                    desiredPosition != null -> layoutManager.scrollToPositionWithOffset(desiredPosition, 0)
                }
            }
        }

        override fun setMoreMessagesVisibility(visible: Boolean) {
            mMoreMessagesContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }
        override fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
            presenter.acceptIncomingFileClicked(messageListItemData)
        }
        override fun retryFileTransfer(item: MessageListItemData) {
            presenter.retryFileTransfer(item)
        }
        override fun rejectFileTransfer(item: MessageListItemData) {
            presenter.rejectFileTransfer(item)
        }
        override fun retryFileUpload(item: MessageListItemData) {
            val errorMessage = presenter.retryFileUpload(item)
            // A null or empty result means the retry was accepted; any other text is an error to
            // show the user.
            if (!errorMessage.isNullOrEmpty()) {
                toastLong(errorMessage)
            }
        }
        override fun cancelFileUpload(upload: FileUpload.Upload) {
            presenter.cancelFileUpload(upload)
        }

        override fun handleBuddyClicked(buddy: XmppBuddy) {
            val params = Bundle()
            // The buddy key is passed under "KEY_BUDDY_ID" so the buddy display screen can find
            // the buddy.
            params.putString("KEY_BUDDY_ID", buddy.buddyKey);
            coordinator.flow(params).goTo(EMainScreenList.XMPP_BUDDY_DISPLAY)
        }

        override fun handleSelfClicked(buddy: XmppBuddy) {
            toastShort(getString(R.string.tChatRoomTappedSelf))
        }

        override fun isMessageSelected() = selectedMessageId != -1L
        override fun getMessageSelectedId() = selectedMessageId
        override fun getConversationTitle() = presenter.title
        override fun handleClickOnEmailAddress(view: View, address: String) {
            this@ConvScreen.handleClickOnEmailAddress(view, address)
        }
        override fun resendMessage(item: MessageListItemData) {
            presenter.resendMessage(item)
        }
        override fun toggleSelection(id: Long) {
            // Selection is toggled by list position, so the message id is first turned into its
            // current index in the adapter.
            val index = adapter.getMessagePositionById(id)
            adapter.toggleSelectionByIndex(index)
        }
        override fun download(item: MessageListItemData.FileUploadMessage) {
            // A text that cannot be parsed is reported through CrashInDebug and the download is
            // dropped, with no intent started.
            val uri = try { Uri.parse(item.rawText) } catch (ex: Exception) { CrashInDebug.with(TAG, ex); return }
            val shareIntent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(shareIntent)
        }
    }
    companion object {
        private const val TAG = "ConvScreen"
        /**
         * Bundle keys for the saved list state. The conversation id is stored next to the layout
         * state so a restore can check that both belong to the same conversation.
         */
        const val LAYOUT_CONVERSATION_STATE = "LAYOUT_CONVERSATION_STATE"
        const val LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"
    }
}
