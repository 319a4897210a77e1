/*
 * Shows one instant-message conversation: a message list fed by ConvAdapter, a search view that
 * filters that list, and a compose view whose text gets mention spans and is sent through the
 * presenter. onCreate builds the adapter, layout manager and listeners. onStart subscribes
 * presenter streams into mStartStopDisposables and restores compose and typing state. onStop
 * detaches them and saves that state. The presenter drives the screen through onPresenterEvent,
 * and picker screens return results through onNewMessage and onNewMessageObject. Context-menu
 * actions, dialogs and forwarding all work on lastLongClickedItemId, and the list scroll position
 * is saved with the conversation id and restored only for that conversation.
 */
package com.lanvino.voip.ui.main.im

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFile
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.Optional
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintBothForNormalAndClicked
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClicked
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateList
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.main.im.ConvPresenter.Events
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView.ActionsController
import com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator
import com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen
import com.lanvino.voip.ui.main.im.filetransfer.GalleryScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Conversation screen. Sets up the conversation list, its adapter,
 * the search and compose views, and keeps the list's visibility up to date.
 */
/**
 * Conversation Screen
 *
 */
@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> :
    AbstractScreen<Presenter>(),
    View.OnKeyListener,
    ComposeMessageView.ActionsController {

    /**
     * Holds dialog ids, context-menu item ids and Bundle keys. The mention helpers here take the
     * chat-room check and the buddy lookup as functions, so they read no screen state and can run
     * on any Editable.
     */
    companion object {
        /**
         * Dialog ids are passed to showDialog and matched in createDialog. DIALOG_DELETE_IMS is
         * also dismissed in onStop, so the bulk-delete confirmation does not outlive the started
         * state.
         */
        private const val DIALOG_DELETE_IMS = 13631490
        private const val DIALOG_DELETE_IM = 13631491
        private const val DELETE_CHAT_DIALOG = 13631492

        // Dialog and overlay ids
        private const val CHAT_ROOM_OVERLAY = 851974
        /**
         * Both overlay ids are handled in createDialog, and each builds a ScreenHolderDialog
         * around a full screen. CONTACT_EDIT_OVERLAY is shown only in tablet mode, from the
         * GO_TO_CONTACT_EDIT_SCREEN event.
         */
        private const val CONTACT_EDIT_OVERLAY = 851969
        /**
         * Shows the details of the message whose id is in lastLongClickedItemId. createDialog
         * returns null for it when that message can no longer be found.
         */
        private const val DIALOG_VIEW_DETAILS = 851975

        /**
         * Bundle key for lastLongClickedItemId. Saving it lets delete, details and forward results
         * still target the same message after the screen state is restored.
         */
        private const val LAST_LONG_CLICKED_ID = "LAST_LONG_CLICKED_ID"

        /**
         * Context-menu item ids, dispatched in menuListener. onCreateContextMenu adds the items
         * with the literal numbers 1 to 7, which equal these constants, so the two must be changed
         * together.
         */
        private const val CONTEXT_DELETE = 1
        private const val CONTEXT_SELECT = 2
        private const val CONTEXT_FORWARD = 3
        private const val CONTEXT_COPY_TEXT = 4
        private const val CONTEXT_VIEW_DETAILS = 5
        private const val CONTEXT_RESEND = 6
        private const val CONTEXT_RESEND_ALL = 7

        private const val SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"

        /**
         * Pixel threshold compared with the display height in onCreate when the screen sits inside
         * a call screen on a phone. Displays shorter than this get the smaller collab minimum
         * height.
         */
        private const val COLLAB_SCREEN_SMALL_SIZE = 2000

        // Save sublayout state
        private const val KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE = "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"
        /**
         * Keys for the saved list position, the "more messages" banner flag and the conversation
         * id that the saved position belongs to.
         */
        private const val KEY_LAYOUT_STATE_LIST = "LAYOUT_CONVERSATION_STATE"
        private const val KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG = "LAYOUT_NEW_MESSAGES_STATE"
        private const val KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"

        private const val TAG = "ConvScreen"
        /**
         * Public keys used both in onSaveState and in the pending lastListState Bundle. onStart
         * checks its data for the same literal string to decide whether it is restoring or opening
         * a new conversation.
         */
        const val LAYOUT_CONVERSATION_STATE = "LAYOUT_CONVERSATION_STATE"
        const val LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"

        /**
         * Keys for the "more messages" banner visibility and the search view state, both written
         * in onSaveState and read in onRestoreState.
         */
        private val LAYOUT_NEW_MESSAGES_STATE = "LAYOUT_NEW_MESSAGES_STATE"
        private val CONV_SCREEN_SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"
        fun assignSpansIfMentionWithDisplayName(
                text: Editable,
                isChatRoom: () -> Boolean,
                getBuddyByDisplayName: (String) -> XmppBuddy?,
                spanForeColor: Int) {
            // Applies only in chat rooms. The text needs at least 3 characters (an @, one name
            // character and a delimiter), and its last character must be a mention delimiter.
            if (!isChatRoom() || text.length < 3 ||
                    !MentionsFinder.isMentionDelimiter(text.last())) {
                return
            }
            // Uses the most recent @. It must open the text or follow a delimiter, so an @ in the
            // middle of a word, such as an address, starts no mention.
            val atSignIndex = text.lastIndexOf("@")
            if (atSignIndex < 0 || (atSignIndex != 0 && !MentionsFinder.isMentionDelimiter(text[atSignIndex - 1]))) {
                return
            }
            // We will try to look up a buddy by the display name recently typed in that chatroom
            val mentionName = text.subSequence(atSignIndex + 1, text.length).toString()
            // Looks up a buddy through the caller's function. In afterTextChanged this is
            // presenter.contactSearch.
            val potentialBuddy = getBuddyByDisplayName(mentionName)
            // A null result does not end the work. The name may still be one of the
            // WellKnowMention entries, which get a span with their own @ text.
            if (potentialBuddy == null) {
                // If we can't find a buddy, we will check if the text is a well-known mention.
                // If it is, we will apply a span for it.
                val wellKnowIfFoundMention = WellKnowMention.values().find { foundMention ->
                    foundMention.atText.trim() == ("@" + mentionName).trim()
                }
                wellKnowIfFoundMention?.let {
                    MentionsSpanner.setSpans(text, spanForeColor, atSignIndex, text.length - 1,
                            it.atText)
                }
                // Returns whether or not a well-known mention matched, so the buddy path below
                // runs only for a found buddy.
                return
            }
            // Looks for a MentionInfo span already on the first name character. The watcher runs
            // on every later keystroke, so without this check the same mention would get a new
            // span each time.
            val previousSpan = text.getSpans(
                    atSignIndex + 1,
                    atSignIndex + 2,
                    MentionsSpanner.MentionInfo::class.java
            )
            // When a span exists, the mention is left as it is. Stale spans are removed separately
            // by stripInvalidSpans.
            if (previousSpan.isEmpty()) {
                // The span carries "@username" taken from the buddy's IM address as its wire text,
                // while the visible text keeps the display name. replaceDisplayNamesWithMentions
                // swaps these back before sending.
                val username = ImpsUtils.getUsernameFromAddress(potentialBuddy.imAddress)
                MentionsSpanner.setSpans(text, spanForeColor, atSignIndex, text.length - 1,
                        "@$username")
            }
        }

        /**
         * This is used to replace every occurence of the MentionInfo span to their respective
         * wire text (like display name to the username).
         */
        fun replaceDisplayNamesWithMentions(text: Spanned): CharSequence {
            // We will replace mention spans from the end to the start
            val mentionSpans = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java)
            // Spans are handled from the last start to the first. Replacing a later range first
            // never shifts the indices of earlier ones. For example, with spans at 0..4 and
            // 10..15, a longer wire text put at 10..15 leaves 0..4 pointing at the right
            // characters.
            val sortedByReverseTime = mentionSpans.sortedByDescending { text.getSpanStart(it) }
            var toReturn = text.toString()
            sortedByReverseTime.forEach {
                // Start and end come from the original Spanned, not from toReturn. This stays
                // correct only because every earlier replacement was further right in the string.
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                val wireText = it.getWireText()
                toReturn = toReturn.replaceRange(start, end, wireText)
            }
            return toReturn
        }

        /**
         * Removes mention spans that were edited inside. Each MentionInfo records its length, and
         * when its current extent differs the span is dropped. For example, a span recorded as 5
         * characters that now covers 4 because one was deleted is removed, so the broken name is
         * no longer replaced by wire text when the message is sent.
         */
        fun stripInvalidSpans(text: Editable) {
            val spans = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java)
            spans.forEach {
                val realSpanStart = text.getSpanStart(it)
                val realSpanEnd = text.getSpanEnd(it)
                if (realSpanEnd - realSpanStart != it.length) {
                    // Remove span, it's invalid
                    (it.otherSpans + it).forEach {
                        text.removeSpan(it)
                    }
                }
            }
        }
    }

    /**
     * Banner shown when newer messages are below the view. Tapping it scrolls to the last item in
     * onClick, and scrolling near the bottom hides it in onScrolled.
     */
    @Clickable
    @InjectView(value = R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    @InjectView(value = R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    @InjectView(value = R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    /**
     * Send button. Its click reaches onClick through the compose view, which is given this screen
     * as its click listener in onCreate.
     */
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorAboutText, normalTint = ESetting.ColorBrandTint)
    @InjectView(value = R.id.send_message)
    private lateinit var mSendButton: ImageView

    @InjectView(value = R.id.conversation_screen_presence_or_conversation_type_icon)
    private lateinit var presenceOrConversationTypeIcon: ImageView

    @InjectView(value = R.id.conversation_screen_private_chat_room)
    private lateinit var privateChatRoomIcon: ImageView

    /**
     * Title text. It is refreshed from presenter.title on a timer set up in onStart, and also on
     * title, conversation and chat-state events.
     */
    @ColorTextContrasted(ESetting.ColorNavBar)
    @InjectView(value = R.id.conversation_screen_tvContactName)
    internal lateinit var mTitleView: TextView

    @ColorTextContrasted(ESetting.ColorNavBar)
    @InjectView(value = R.id.conversation_screen_subtitle)
    private lateinit var subtitle: TextView

    /**
     * The message list and its swipe-to-refresh wrapper. They are hidden together, and
     * filterableNoResults is shown instead, only when a search filter matches nothing.
     */
    @InjectView(value = R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView

    @InjectView(value = R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout

    @InjectView(value = R.id.conversation_screen_filterable_no_results)
    private lateinit var filterableNoResults: TextView

    @InjectView(value = R.id.conversation_screen_messages_container)
    private lateinit var mListContainer: FrameLayout

    @InjectView(value = R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView

    @InjectView(value = R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    /**
     * The participants panel has a condensed and an expanded form.
     * setExpandedParticipantsPanelVisibility always shows exactly one of them.
     */
    @InjectView(value = R.id.conversation_screen_participants_panel)
    private lateinit var participantsPanel: ViewGroup

    @InjectView(value = R.id.conversation_screen_participants_panel_expanded_participants)
    private lateinit var expandedParticipantsContainer: ViewGroup

    @InjectView(value = R.id.conversation_screen_participants_panel_expanded_participants_text)
    private lateinit var expandedParticipantsText: TextView

    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    @ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorSelection, normalColor = ESetting.ColorBrandTint)
    @InjectView(value = R.id.conversation_screen_participants_panel_expanded_participants_hide_button)
    private lateinit var expandedParticipantsButtonHide: TextView

    @InjectView(value = R.id.conversation_screen_participants_panel_condensed_participants)
    private lateinit var condensedParticipantsContainer: ViewGroup

    @InjectView(value = R.id.conversation_screen_participants_panel_condensed_participants_text)
    private lateinit var condensedParticipantsText: TextView

    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    @ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorSelection, normalColor = ESetting.ColorBrandTint)
    @InjectView(value = R.id.conversation_screen_participants_panel_condensed_participants_button_show)
    private lateinit var condensedParticipantsButtonShow: TextView

    /**
     * Selection toolbar. While any message is selected it replaces the main toolbar, and its
     * buttons act on the adapter's current selection.
     */
    @InjectView(value = R.id.conversation_screen_msel_toolbar)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    private lateinit var mSelectToolbar: LinearLayout

    @ColorImageViewWithContrastTintBothForNormalAndClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorNavBar)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @InjectView(value = R.id.conversation_screen_msel_back)
    @Clickable
    private lateinit var mSelectBack: ImageView

    @ColorTextContrasted(ESetting.ColorNavBar)
    @InjectView(value = R.id.conversation_screen_msel_number)
    private lateinit var mSelectNumber: TextView

    @ColorImageViewWithContrastTintBothForNormalAndClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorNavBar)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @InjectView(value = R.id.conversation_screen_msel_del)
    @Clickable
    private lateinit var mSelectDelete: ImageView

    @ColorImageViewWithContrastTintBothForNormalAndClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorNavBar)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @InjectView(value = R.id.conversation_screen_msel_copy)
    @Clickable
    private lateinit var mSelectCopy: ImageView

    @ColorImageViewWithContrastTintBothForNormalAndClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorNavBar)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @InjectView(value = R.id.conversation_screen_msel_forward)
    @Clickable
    private lateinit var mSelectForward: ImageView

    /**
     * Id of the message to jump to, chosen from search results through goToMessage. -1 means none.
     * listUpdated resets it once a desired position arrives, and the adapter reads it through
     * isMessageSelected and getMessageSelectedId.
     */
    private var selectedMessageId: Long = -1

    /**
     * Gate for onMenuItemClick. It is cleared on each accepted click and set again 500 ms later,
     * so rapid repeat taps do not open two dialogs or screens.
     */
    private var menuItemClickEnabled: Boolean = true

    @InjectView(value = R.id.conversation_screen_llTypingContainer)
    private lateinit var typingContainer: TypingIndicator

    /**
     * List state waiting to be restored. onRestoreState fills it, and the first unfiltered
     * listUpdated applies it if the conversation id matches, then clears it in every case.
     */
    private var lastListState: Bundle? = null
    private lateinit var adapter: ConvAdapter

    /**
     * Id of the message whose context menu was opened last, or -1. Single-message delete, details,
     * resend and the forward results all read it, and it survives state saves under
     * LAST_LONG_CLICKED_ID.
     */
    private var lastLongClickedItemId: Long = -1
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var dividerItemDecoration: DividerItemDecoration

    /**
     * Suggests chat-room members while typing @. updateScreen attaches it to the compose field
     * only for chat rooms, and onDestroy closes it.
     */
    private lateinit var chatRoomMentionsAdapter: ChatRoomMentionsAdapter

    // Menu when long clicking on chat message to select, delete, copy or forward
    private val menuListener = MenuItem.OnMenuItemClickListener {
        // Dispatches the context-menu choice. Most branches act on lastLongClickedItemId, which
        // onCreateContextMenu set just before the menu was shown.
        when (it.itemId) {
            CONTEXT_DELETE -> showDialog(DIALOG_DELETE_IM)
            // "Select" turns the message id back into a list position and enters selection mode
            // there. If the message is no longer in the data provider, the position is null and
            // nothing happens.
            CONTEXT_SELECT -> presenter.dataProvider.getMessagePosition(lastLongClickedItemId)?.let { onItemLongClicked(it) }
            CONTEXT_FORWARD -> openForwardMessageToDialog()
            CONTEXT_COPY_TEXT -> presenter.copySelectedMessages(lastLongClickedItemId)
            CONTEXT_VIEW_DETAILS -> {
                showDialog(DIALOG_VIEW_DETAILS)
            }
            CONTEXT_RESEND -> {
                presenter.resendMessage(presenter.dataProvider.getMessageWithId(lastLongClickedItemId))
            }
            CONTEXT_RESEND_ALL -> {
                presenter.resendAllMessages()
            }
        }
        // Always returns true, so the menu treats every one of these items as handled.
        true
    }

    /**
     * Timeout action for the remote-sync refresh indicator. fetchSyncedMsgsStart posts it with a 5
     * s delay, and fetchSyncedMsgsEnd, which it calls, removes any copy still pending.
     */
    private val mRunnableImSyncLoadComplete = Runnable {
        fetchSyncedMsgsEnd()
    }

    /**
     * Attached to the compose field in onStart and removed in onStop. On every edit it sends a
     * typing notification, caps the length, adds mention spans and drops broken ones, in that
     * order.
     */
    private val mMessageTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Warns once the text reaches 1000 characters, the same limit SdkStringCutter.truncate
            // enforces in afterTextChanged.
            if (s.length >= 1000) {
                toastLong(R.string.tMaximumLengthOfMessageReached)
            }
        }

        override fun afterTextChanged(text: Editable) {
            // Typing is reported as true while the field has any text and false once it is empty.
            presenter.sendTypingNotification(!TextUtils.isEmpty(text))

            // truncate
            SdkStringCutter.truncate(text, 1000)

            // assign spans; the flag keeps span changes from re-entering this block
            if (!inAssignSpansIfMentionWithDisplayName) {
                // Setting spans changes the Editable, and that fires afterTextChanged again. The
                // flag stops that nested call from running the span assignment a second time, and
                // the finally block resets it even if the assignment throws.
                inAssignSpansIfMentionWithDisplayName = true
                try {
                    assignSpansIfMentionWithDisplayName(
                        text,
                        { presenter.mentionDisplayName() },
                        { presenter.contactSearch(it) },
                        activity.resources.getColor(ConvAdapter.linkColor, null)
                    )
                } finally {
                    inAssignSpansIfMentionWithDisplayName = false
                }
            }

            // strip invalid spans
            stripInvalidSpans(text)
        }

        // Re-entrancy flag for afterTextChanged. It lives on the watcher object, so it belongs to
        // this one watcher.
        var inAssignSpansIfMentionWithDisplayName = false
    }

    /**
     * These getters read BriaGraph on every access instead of caching the objects in fields.
     */
    private val settings: Settings
        get() = BriaGraph.settings
    private val branding: Branding
        get() = BriaGraph.branding
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    /**
     * Callback handed to ConvAdapter. It lets list items act on the screen and presenter, and it
     * reports list reloads so the screen can restore the scroll position and update visibility.
     */
    private val callback = object: ConvAdapter.IInstantMessageListAdapterCallback {
        override fun joinRoom(roomInviteJid: String) {
            presenter.joinRoom(roomInviteJid)
        }

        // Opens a search hit in the full conversation. Closing the search view clears the filter
        // through onClosed, and the divider used only in filtered results is removed.
        override fun goToMessage(id: Long) {
            selectedMessageId = id
            mSearchView.close()
            updateRecyclerViewVisibility()
            recyclerList.removeItemDecoration(dividerItemDecoration)
        }

        override fun canSendMessage() = canSendMessage(true)

        // A null path means the file is not available locally, so the user is told and nothing is
        // launched.
        override fun openFile(filePath: String?) {
            if (filePath == null) {
                toastLong(R.string.tNotFound)
                return
            }

            val file = FileInfo.FilePath(filePath)
            // From Android N on, the file is shared through FileProvider with the package name as
            // authority. Older versions use a plain file URI.
            val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileProvider.getUriForFile(activity, activity.packageName, file.file)
            else
                Uri.fromFile(file.file)

            val intent = Intent(Intent.ACTION_VIEW)
            // APK files are never opened from here. They get the same "no handler" message as an
            // unhandled type.
            when (file.extension) {
                "apk" -> {
                    toastLong(R.string.tNoHandlerForFile)
                    return
                }
                else -> {
                    intent.data = fileUri
                    // The read grant lets the viewing app open the content URI. NEW_TASK is set as
                    // well, and startActivity is called on the activity.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

            // Without an app for this type, startActivity throws. The exception is caught and
            // shown as a toast.
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                toastLong(R.string.tNoHandlerForFile)
            }
        }

        // Runs after each adapter reload. A non-null desiredPosition means a jump to a message was
        // resolved, so any pending search selection is cleared. A null position means an ordinary
        // reload, which updates the empty-result views and the divider.
        override fun listUpdated(desiredPosition: Int?) {
            if (desiredPosition != null)
            {
                if (selectedMessageId != -1L)
                    selectedMessageId = -1
            }
            else
            {
                updateRecyclerViewVisibility()
                // Adds the divider when a filter is active and none is attached yet, and otherwise
                // removes it.
                if (!adapter.getFilter().isBlank() && recyclerList.itemDecorationCount == 0)
                    recyclerList.addItemDecoration(dividerItemDecoration)
                else
                    recyclerList.removeItemDecoration(dividerItemDecoration)
            }
            adapter.notifyDataSetChanged()
            // Stops the pull-to-refresh spinner started by loadMoreMessages or by the remote-sync
            // start.
            swipeRefresh.isRefreshing = false

            // Restore the saved list state if it belongs to the current conversation
            if(lastListState != null && adapter.getFilter().isBlank()){
                Log.d(TAG, "Loading previous screen state")
                val listState = lastListState?.getParcelable<Parcelable>(LAYOUT_CONVERSATION_STATE)
                val savedConversationId = lastListState?.getLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, -1L)
                val currConvId = presenter.id
                // The saved position belongs to one conversation. If the screen now shows another
                // id, such as after onNewConfig, the old offset is not applied.
                if(savedConversationId != null && savedConversationId == currConvId) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.layoutManager?.onRestoreInstanceState(listState)
                    Log.d(TAG, "scroll to last visible item: ${presenter.lastVisibleItemPosition}")
                    // After the layout state is restored, the list also scrolls to the last
                    // visible position that the scroll listener stored in the presenter.
                    recyclerList.scrollToPosition(presenter.lastVisibleItemPosition)
                }
                lastListState = null
            }else {
                Log.d(TAG, "scroll to: $desiredPosition")
                when{
                    // Without a pending restore, the list scrolls so that the desired message sits
                    // at the top with a zero offset. A null position leaves the scroll as it is.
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
            // The presenter returns an error text when the retry cannot start. Only a non-empty
            // text is shown.
            val errorMessage = presenter.retryFileUpload(item)
            if (!errorMessage.isNullOrEmpty()) {
                toastLong(errorMessage)
            }
        }
        override fun cancelFileUpload(upload: FileUpload.Upload) {
            presenter.cancelFileUpload(upload)
        }

        override fun handleBuddyClicked(buddy: XmppBuddy) {
            val params = Bundle()
            params.putString("KEY_BUDDY_ID", buddy.buddyKey);
            // Opens the buddy's display screen. The buddy is identified by its key under
            // "KEY_BUDDY_ID".
            coordinator.flow(params).goTo(EMainScreenList.XMPP_BUDDY_DISPLAY)
        }

        override fun handleSelfClicked(buddy: XmppBuddy) {
            toastShort(getString(R.string.tChatRoomTappedSelf))
        }

        // The adapter uses these to highlight the search-jump target and to show the conversation
        // title.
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
            // Maps the message id to its current list position before toggling, because the
            // adapter selects by index.
            val index = adapter.getMessagePositionById(id)
            adapter.toggleSelectionByIndex(index)
        }
        override fun download(item: MessageListItemData.FileUploadMessage) {
            // The upload's raw text is treated as a URI and handed to a viewer. A parse failure
            // goes to CrashInDebug and the method returns without starting anything.
            val uri = try { Uri.parse(item.rawText) } catch (ex: Exception) { CrashInDebug.with(TAG, ex); return }
            val shareIntent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(shareIntent)
        }
    }

    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder

    /**
     * True when this screen is embedded in a call screen. That hides the forward, call,
     * conference, delete and leave options and skips navigation up on GO_UP.
     */
    override fun isInsideCallScreen(): Boolean =
        descriptor is ECallScreenList

    override fun getPresenterClass(): Class<Presenter> {
        // Unchecked cast. Subclasses that use another presenter type must override this method.
        return ConvPresenter::class.java as Class<Presenter>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val articlePhotoSize = activity.resources.getDimensionPixelSize(R.dimen.article_thumbnail_width)
        // Glide options for article thumbnails. Images are loaded square at the thumbnail width,
        // kept in the disk cache as transformed resources, skip the memory cache, and show a
        // placeholder on error.
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(articlePhotoSize, articlePhotoSize)
                .skipMemoryCache(true)
                .error(R.drawable.article_photo_placeholder)

        val requestManager = Glide.with(activity)

        // The adapter gets the click, long-click and context-menu handlers as function references,
        // so list taps land in onItemClicked, onItemLongClicked and onCreateContextMenu.
        adapter = ConvAdapter(
                activity, requestManager.asBitmap(), options,
                xmppBuddyNameFormatterHolder.current,
                ::onItemClicked,
                ::onItemLongClicked,
                ::onCreateContextMenu,
                presenter.dataProvider,
                callback,
                ArticleExtractor(50, BriaGraph.application.cacheDir.absolutePath),
                BriaGraph::getLocalContactInfo,
                presenter.collaborationController)

        // stackFromEnd starts the list from the bottom, so short conversations sit against the
        // compose area and the newest messages show first.
        layoutManager = ScrollLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        layoutManager.stackFromEnd = true
        dividerItemDecoration = DividerItemDecoration(activity, layoutManager.orientation)
        layoutManager.supportsPredictiveItemAnimations()

        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Tells the adapter which positions are on screen. The third argument is true only
                // when the screen is resumed and visible.
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                adapter.setCurrentVisibleMessages(firstVisibleItemPosition,
                        lastVisibleItemPosition,
                        state == AbstractScreen.EScreenState.RESUMED && isVisible
                )

                // Stored in the presenter so that listUpdated can scroll back to it after a state
                // restore.
                presenter.lastVisibleItemPosition = lastVisibleItemPosition
                // Hides the "more messages" banner once the view reaches the last two items. For
                // example, with 50 items the banner goes away when position 48 or 49 is the last
                // visible.
                if (layoutManager.itemCount - 2 <= layoutManager.findLastVisibleItemPosition()) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Glide requests are paused while the list is dragged or settling and resumed when
                // it stops, so thumbnails load only when scrolling ends.
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        requestManager.pauseRequests()
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        requestManager.resumeRequests()
                    }
                }
            }
        })

        // Only phones inside a call screen get a minimum height here: a smaller one on displays
        // under COLLAB_SCREEN_SMALL_SIZE pixels tall and the default popup height otherwise.
        if (isInsideCallScreen() && !isInTabletMode) {
            val displaymetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
            if (displaymetrics.heightPixels < COLLAB_SCREEN_SMALL_SIZE) {
                mScreenHolder.setMinHeight(resources.getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight))
            } else {
                mScreenHolder.setMinHeight(resources.getDimensionPixelSize(R.dimen.popup_window_default_height))
            }
        }

        recyclerList.adapter = adapter
        recyclerList.layoutManager = layoutManager
        swipeRefresh.visibility = View.VISIBLE
        recyclerList.visibility = View.VISIBLE

        (recyclerList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The icon starts empty and hidden. setupActionBar shows it once the presenter provides a
        // presence icon.
        presenceOrConversationTypeIcon.setImageDrawable(null)
        presenceOrConversationTypeIcon.visibility = View.GONE
        mMoreMessagesContainer.visibility = View.GONE
        // The mentions adapter gets the same link color that the message text watcher uses for
        // mention spans.
        chatRoomMentionsAdapter = BriaSipGraph.chatRoomMentionsAdapter(activity.resources.getColor(ConvAdapter.linkColor, null))
        TooltipCompat.setTooltipText(mSelectForward as View, getString(R.string.tForward))
        TooltipCompat.setTooltipText(mSelectCopy as View, getString(R.string.tCopy))
        TooltipCompat.setTooltipText(mSelectDelete as View, getString(R.string.tDelete))
        // Each search string filters the adapter directly, with null treated as empty. Closing the
        // search resets the filter, which brings back the full conversation.
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {

            override fun searchFor(searchString: String?) {
                adapter.filterData(searchString ?: "")
            }

            override fun onOpened() {
            }

            override fun onClosed() {
                adapter.filterData("");
            }

            override fun onClear() {
            }
        })
        // With a zero interval, filtering happens on every keystroke with no delay.
        mSearchView.setDelayedSearchInterval(0)
        // This screen is both the compose view's click listener and its action controller, so
        // send, attach and quick-response clicks come back to onClick and the onAction methods.
        composeView.setClickListener(this as View.OnClickListener)
        composeView.setActionCtrl(this)
        // The keyboard's send action sends the message and consumes the event. Other editor
        // actions are left to the default handling.
        composeView.compose.setOnEditorActionListener { view, action, event ->
            var handled = false
            if (action == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                handled = true
            }
            handled
        }
    }

    /**
     * The list is visible unless a non-blank filter produced zero items. In that case only the "no
     * results" text shows.
     */
    fun updateRecyclerViewVisibility() {
        if (adapter.getFilter().isBlank() || adapter.itemCount != 0) {
            recyclerList.visibility = View.VISIBLE
            swipeRefresh.visibility = View.VISIBLE
            filterableNoResults.visibility = View.GONE
        } else {
            filterableNoResults.visibility = View.VISIBLE
            recyclerList.visibility = View.GONE
            swipeRefresh.visibility = View.GONE
        }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)

        // The presenter is subscribed before anything that reads its state. onStop unsubscribes
        // it.
        presenter.subscribe(this)

        // With no data, or data carrying a saved list layout, this is a return to the same screen,
        // so compose and typing states saved in onStop are restored. Any other data opens a
        // conversation through initConversation.
        if (data == null || data.getParcelable<Parcelable>("LAYOUT_CONVERSATION_STATE") != null) {
            // Restore state of views.
            val composeState = restore("com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView.STATE")
            if (composeState != null) {
                composeView.restoreInstanceState(composeState as Parcelable)
            }

            val typingState = restore("com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator.STATE")
            if (typingState != null) {
                typingContainer.restoreInstanceState(typingState as Parcelable)
            }
        } else {
            presenter.initConversation(data)
        }

        // The key listener and text watcher are attached on each start because onStop detaches the
        // watcher.
        composeView.compose.setOnKeyListener(this)
        composeView.setTextWatcher(mMessageTextWatcher)

        updateSwipeRefresh()
        updateLastUnsentMessage()

        // The selection count is debounced by 100 ms before the selection toolbar is updated on
        // the main thread, so rapid toggles cause one update.
        adapter.selectedMessageCountObservable
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { messageCount -> updateSelectionToolbar(messageCount) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        // The compose view is hidden while the search view is open
        mSearchView.isOpenObservable
            .map { !it }
            .subscribe(
                { isVisible -> composeView.setVisible(isVisible) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        // Copy and forward buttons in the selection toolbar follow presenter flags. Forward is
        // always hidden inside a call screen.
        presenter
            .copySelectedVisibleObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isVisible -> mSelectCopy.setVisible(isVisible) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        presenter
            .forwardSelectedVisibleObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isVisible -> mSelectForward.setVisible(isVisible && !isInsideCallScreen()) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        presenter
            .isTypingVisible
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showAnimation -> animateTyping(showAnimation) },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        // Refreshes the title from the presenter every 2 s, starting 500 ms after start. This
        // subscription is also disposed with mStartStopDisposables.
        Observable
            .interval(
                500L,
                2000L,
                TimeUnit.MILLISECONDS,
                Schedulers.computation()
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { mTitleView.text = presenter.title },
                { CrashInDebug.with(TAG, it) }
            )
            .addTo(mStartStopDisposables)

        presenter
            .privateChatRoomIconIsVisible
            .subscribeOnStart(mStartStopDisposables) { privateChatRoomIcon.setVisible(it) }

        presenter
            .isParticipantsContainerVisible()
            .subscribeOnStart(mStartStopDisposables) { participantsPanel.setVisible(it) }

        presenter
            .participantNamesFlowable
            .subscribeOnStart(mStartStopDisposables) { names -> condensedParticipantsText.text = names }

        presenter
            .getParticipantsTextFlowable()
            .subscribeOnStart(mStartStopDisposables) { participantsText -> expandedParticipantsText.text = participantsText }

        // Each menu flag is combined with menuUpdateFlowable, so the item's visibility is
        // reapplied every time the menu is rebuilt, debounced by 100 ms. The toolbar must exist at
        // that point, because of the !! access.
        Flowables
            .combineLatest(menuUpdateFlowable, presenter.getMembersMenuItemVisible())
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it.second }
            .subscribeOnStart(mStartStopDisposables) {
                toolbar!!.menu.findItem(R.id.mi_chat_room_members).isVisible = it
            }

        Flowables
            .combineLatest(menuUpdateFlowable, presenter.getRoomSetttingsMenuItemVisible())
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it.second }
            .subscribeOnStart(mStartStopDisposables) {
                toolbar!!.menu.findItem(R.id.mi_chat_room_settings).isVisible = it
            }

        Flowables
            .combineLatest(menuUpdateFlowable, presenter.getSearchMenuItemVisible())
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { it.second }
            .subscribeOnStart(mStartStopDisposables) {
                toolbar!!.menu.findItem(R.id.mi_chat_search).isVisible = it
            }

        // Room details and the title's tap follow the conversation's kind, each time the menu is built.
        val onStartLambda = ConvScreenOnStartLambda(this)
        // ConvScreenOnStartLambda gets the current chat-room flag on every menu rebuild.
        menuUpdateFlowable.subscribeOnStart(mStartStopDisposables) { onStartLambda(presenter.isChatRoom) }

        // Turns the SMS character counter in the compose view on or off as the presenter reports.
        presenter
            .getSmsCharacterCounterVisible()
            .subscribeOnStart(mStartStopDisposables) { composeView.setUseSMSCharacterCounter(it) }
    }

    /**
     * Switches the screen to a new conversation without recreating it. The draft is stored before
     * initConversation replaces the conversation, so it is saved for the conversation being left.
     */
    override fun onNewConfig(data: Bundle?) {
        super.onNewConfig(data)

        presenter.sendTypingNotification(false)

        // Only a different conversation id collapses the participants panel and the compose
        // extras. Re-opening the same conversation keeps them.
        if (data != null && !presenter.isSameId(data)) {
            setExpandedParticipantsPanelVisibility(false)
            composeView.collapse()
        }

        hideKeyboard()

        if (composeView.compose.isEnabled) {
            presenter.setLastUnsentMessage(composeView.compose.text)
        }

        if (data != null) {
            presenter.initConversation(data)
        }
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // An open compose panel, such as the attach or quick-response panel, takes the back press
        // first.
        if (composeView.onBackPressed()) {
            return true
        }

        return super.onBackPressed(willGoToParent)
    }

    /**
     * A tap changes the selection only while selection mode is active, meaning at least one
     * message is selected.
     */
    private fun onItemClicked(aPosition: Int) {
        if (adapter.selectedMessageCount > 0) {
            adapter.toggleSelectionByIndex(aPosition)
        }
    }

    /**
     * A long press starts selection mode on that message. Once a selection exists it acts like a
     * tap and toggles.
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
                presenter.sendTypingNotification(false)
                if (isVisible && !isInsideCallScreen()) {
                    // Navigation up is posted 500 ms later and only when the screen is visible and
                    // not embedded in a call screen.
                    post({ coordinator.flow().goUp() }, 500)
                }
            }
            Events.CONVERSATION_UPDATED -> updateScreen()
            Events.SELECT_CONVERSATION_IN_LIST -> selectConversationInList(e.data as SelectConversation)
            Events.SET_INPUT_TEXT -> setInputText((e.data as Editable?))
            Events.TITLE_UPDATED -> {
                // Uses the title carried by the event when there is one, and presenter.title
                // otherwise. The menu is rebuilt in both cases.
                mTitleView.text = if (e.data != null) e.data as String else presenter.title
                invalidateMenu()
            }
            Events.INVALIDATE_MENU -> invalidateMenu()
            Events.GO_TO_CONTACT_EDIT_SCREEN -> {
                (e.data as Bundle?)?.let { chatParticipant ->
                    if (isInTabletMode) {
                        // On tablets the contact editor opens as an overlay dialog, and on phones
                        // it opens as a full screen. An event without a Bundle does nothing.
                        showDialog(CONTACT_EDIT_OVERLAY, chatParticipant)
                    }
                    else {
                        coordinator.flow(chatParticipant).goTo(EMainScreenList.CONTACT_EDIT)
                    }
                }
            }

            Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> if (e.data != null) coordinator.flow(e.data as Bundle).goTo(
                EMainScreenList.XMPP_BUDDY_ADD
            )

            Events.ON_IM_ERROR -> toastLong((e.data as BriaError).description)

            Events.SHOW_XMPP_NUMBER_CHOOSER -> {
                // This event must carry a buddy, because a null value fails at !!. The buddy's key
                // is passed so the chooser can list its numbers.
                val xmppBuddy: XmppBuddy = (e.data as XmppBuddy?).let { it!! }
                val data = Bundle()
                data.putBundle("IN_BUDDY_KEY", xmppBuddy.key.toBundle())
                showScreenForResult(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY, data)
            }

            Events.SHOW_TOAST -> {
                // A toast event carries either a string resource id or a ready string. Other types
                // show nothing.
                if ((e.data is Int)) {
                    toastShort((e.data as Int?)!!)
                }
                if (e.data is String) {
                    toastShort(e.data as String)
                }
            }

            Events.FORWARD_MESSAGES -> {
                if (e.data != null) {
                    coordinator.flow()
                        .withBundle(e.data as Bundle)
                        .goTo(EMainScreenList.CONVERSATION)
                }
                // The selection is cleared after forwarding, whether or not a target conversation
                // was given.
                adapter.clearSelection()
            }
            Events.START_CONVERSATION -> {
                if (e.data != null) {
                    coordinator.flow()
                        .withBundle(e.data as Bundle)
                        .goTo(EMainScreenList.CONVERSATION)
                }
            }
            Events.CHAT_STATE_CHANGED -> {
                // The input is enabled or disabled to match the new chat state without showing a
                // toast. Rooms and group chats also refresh the action bar.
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

            // Appends the given word after a space to the current text.
            Events.ADD_MESSAGE_WORD -> composeView.compose.setText(composeView.compose.text.toString() + " " + e.data)
            Events.CLEAR_SELECTION -> adapter.clearSelection()
            Events.GO_TO_CHAT_ROOM -> coordinator.flow(e.data as Bundle).goTo(EMainScreenList.CONVERSATION)

            Events.SEND_TO_CLIPBOARD -> {
                // The clipboard is written only when MDM policy allows copying. The selection is
                // cleared in both cases.
                if(presenter.mdmAllowsCopying) {
                    val copyMessage = e.data as InstantMessageDataProvider.GetSelectedMessagesAsStringResult?

                    sendTextToClipboard(copyMessage!!.text)
                    // The toast says whether some selected messages, for example ones that could
                    // not be copied as text, were left out.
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
     * An enabled field shows the compose hint. A disabled one shows why it is disabled: a
     * room-unavailable text for rooms, a not-capable text for group chats, and an empty hint for
     * anything else.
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

    override fun onResume() {
        super.onResume()
        hideKeyboard()
        // The conversation is checked before the screen is redrawn and the messages are reloaded.
        // Hyperlink parsing follows the presenter's current setting on each resume.
        presenter.validateConversation()
        updateScreen()
        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())
        adapter.reloadConversationMessages()
    }

    override fun onSaveState(state: Bundle) {
        super.onSaveState(state)
        // The list position is saved together with the conversation id, so a restore can tell
        // whether it belongs to the conversation being shown.
        state.putParcelable(LAYOUT_CONVERSATION_STATE, layoutManager.onSaveInstanceState())
        state.putLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, presenter.id)
        state.putBoolean(LAYOUT_NEW_MESSAGES_STATE, mMoreMessagesContainer.visibility == View.VISIBLE)
        state.putBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, expandedParticipantsContainer.isVisible)
        state.putBundle(CONV_SCREEN_SEARCH_STATE, mSearchView.saveState())
        state.putLong(LAST_LONG_CLICKED_ID, lastLongClickedItemId)
    }

    /**
     * The list state is only put in lastListState here, because the adapter may have no data yet.
     * listUpdated applies it after the next reload. The banner and panel flags are restored only
     * when a list state was saved.
     */
    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)
        (state.getParcelable<Parcelable?>(LAYOUT_CONVERSATION_STATE))?.let {
            lastListState = Bundle().apply {
                putParcelable(LAYOUT_CONVERSATION_STATE, it)
                putLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, state.getLong(LAYOUT_STATE_SAVED_CONVERSATION_ID, -1))
            }
            mMoreMessagesContainer.visibility = if(state.getBoolean(LAYOUT_NEW_MESSAGES_STATE, false)) View.VISIBLE else View.GONE
            setExpandedParticipantsPanelVisibility(state.getBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, false))
        }
        mSearchView.restoreState(state.getBundle(CONV_SCREEN_SEARCH_STATE))
        // Defaults to -1 when the key is missing, meaning no message.
        lastLongClickedItemId = state.getLong(LAST_LONG_CLICKED_ID, -1)
    }

    /**
     * Event payload for SELECT_CONVERSATION_IN_LIST. It is forwarded to the conversation list on
     * tablets.
     */
    class SelectConversation(val conversation: Conversation?)

    /**
     * Zero selected messages shows the normal toolbar. Any other count shows the selection toolbar
     * with that count, and its delete button follows the presenter flag.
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

    /**
     * Starts from the full menu and removes every item the presenter does not allow. Call,
     * conference, delete, leave and add-more items are also removed whenever the screen is inside
     * a call screen.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!presenter.canAddMoreParticipants() || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_add_more)
        if (!presenter.canCall() || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_call)
        if (!presenter.getStartConferenceMenuItemVisible() || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_start_conf)
        if (!presenter.getInviteToCurrentConferenceMenuItemVisible() || isInsideCallScreen())
            menu.removeItem(R.id.mi_invite_to_conf)
        if (!presenter.isDeleteConversationMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_delete)
        if (!presenter.isDeleteChatRoomMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_delete_room)
        if (!presenter.isLeaveRoomMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_leave_room)
        if (!presenter.canSaveBuddy())
            menu.removeItem(R.id.mi_chat_add_buddy)
        if (!presenter.canSaveContact())
            menu.removeItem(R.id.mi_chat_add_contact)
        if (!presenter.canViewContact())
            menu.removeItem(R.id.mi_chat_view_buddy)
        if (!presenter.canAddToExisting())
            menu.removeItem(R.id.mi_chat_add_to_existing)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // While the gate is closed, the click skips this block and goes to the superclass only.
        if (menuItemClickEnabled) {
            // Ignore further menu clicks for a short while
            menuItemClickEnabled = false
            post({
                menuItemClickEnabled = true
            }, 500)

            when (menuItem.itemId) {
                R.id.mi_chat_delete, R.id.mi_chat_delete_room -> {
                    showDialog(DELETE_CHAT_DIALOG)
                    return true
                }
                R.id.mi_chat_leave_room -> {
                    presenter.handleDeleteConversation()
                    return true
                }
                R.id.mi_chat_add_buddy -> {
                    startAddMemberFlow()
                    return true
                }
                R.id.mi_chat_add_contact -> {
                    // Adding a contact needs the WRITE_CONTACTS permission. If it is missing, the
                    // request uses code 136, and onRequestPermissionsResult finishes the action
                    // once the permission is granted.
                    if(this.checkOrRequestContactsPermission(136)) {
                        presenter.handleSaveContact()
                    }
                    return true
                }
                R.id.mi_chat_view_buddy -> {
                    viewContact()
                    return true
                }
                R.id.mi_chat_add_to_existing -> {
                    // The same pattern with request code 134. On grant, the contact picker is
                    // opened from onRequestPermissionsResult.
                    if (this.checkOrRequestContactsPermission(134)) {
                        showScreenForResult(EMainScreenList.CONTACT_PICKER, null)
                    }
                    return true
                }
                R.id.mi_chat_call ->{
                    presenter.call()
                    return true
                }
                R.id.mi_chat_start_conf ->{
                    presenter.startHostWithParticipantInvite()
                    return true
                }
                R.id.mi_invite_to_conf ->{
                    presenter.inviteParticipantToJoinConf()
                    return true
                }
                R.id.mi_chat_add_more -> {
                    // The draft is saved before the picker opens, because the picker replaces this
                    // screen's view state. Participants already present are passed so the picker
                    // can account for them.
                    saveComposedText()
                    var bundle = Bundle()
                    bundle.putStringArrayList("present", presenter.participantList)
                    bundle.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
                    showScreenForResult(EMainScreenList.BUDDY_PICKER, bundle)
                    return true
                }

                R.id.mi_chat_room_members -> {
                    val bundle = Bundle(1)
                    // Requires a chat room, because a null room fails at !!. The members menu item
                    // is shown only when the presenter allows it.
                    bundle.putLong("KEY_CHAT_ROOM_ID", presenter.chatRoom?.id!!)
                    coordinator.flow().withBundle(bundle).goTo(EMainScreenList.CHAT_ROOM_MEMBERS_SCREEN_PARENT_CONV_SCREEN)
                    return true
                }

                R.id.mi_chat_room_configuration -> {
                    openChatRoomSettings()
                    return true
                }

                // Search has no return, so after opening the search view the click also goes to
                // super.onMenuItemClick.
                R.id.mi_chat_search ->{
                    mSearchView.open(true)
                }
            }
        }
        return super.onMenuItemClick(menuItem)
    }

    /**
     * Only SIP conversations need the contacts permission before a buddy is saved. Code 117
     * resumes the action when the permission is granted.
     */
    open fun startAddMemberFlow(){
        if (presenter.type != ChatType.SIP ||
                checkOrRequestContactsPermission(117)) {
            presenter.handleSaveBuddy()
        }
    }

    internal fun viewContact() {
        // A missing participant bundle is reported to CrashInDebug with the conversation data, and
        // no contact screen is opened.
        var bundle = presenter.getParticipantBundle()
        if (bundle == null){
            CrashInDebug.with(TAG, "Clicked on 'view buddy' item, but no participant bundle available. Conversation data: ${presenter.imConversationData}, ${presenter.chatRoom}")
        }else{
            Orion.get().showActivity(activity, EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT", bundle, false)
        }
    }

    internal fun openChatRoomSettings() {
        // Room settings open only for an active room. Otherwise a "service not ready" toast is
        // shown.
        if (presenter.isActiveRoom) {
            val optionsBundle = Bundle(2)
            optionsBundle.putLong("CHAT_ROOM", presenter.chatRoom?.id!!)
            coordinator.flow(optionsBundle).goTo(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN)
        } else {
            toastLong(getString(R.string.tChatRoomServiceNotReady))
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle) : ScreenHolderDialog? {
        var dialog: ScreenHolderDialog
        when{
            whichScreen == EMainScreenList.CHOOSE_NUMBER_OF_BUDDY -> {
                dialog = ScreenHolderDialog.builder(activity).screen(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY).style(0)
                        .showTitle(false).bundle(data).build()
            }

            whichScreen == EMainScreenList.BUDDY_PICKER || whichScreen == EMainScreenList.CONTACT_PICKER
                || whichScreen == EMainScreenList.SMS_PICKER -> {
                // On tablets, pickers open as a dialog whose background is the decoded toolbar
                // color. On phones they use another dialog style without a background color.
                if (isInTabletMode) {
                    // On tablets the picker takes the toolbar color as its background
                    val decodeColor = Coloring.decodeColor(presenter.toolbarColor)
                    dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(9)
                            .backgroundColor(decodeColor).bundle(data).build()
                } else {
                    dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
                }
            }
            whichScreen == EMainScreenList.GALLERY -> {
                dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
            whichScreen == EMainScreenList.FILE_PICKER -> {
                dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
            else -> {
                dialog = super.createDialogForResult(whichScreen, data)
            }
        }
        return dialog
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Typing is reported as stopped and the presenter unsubscribed before the draft is saved.
        // The watcher is then removed, so later changes to the text send no typing notifications.
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        saveComposedText()
        dismissDialog(DIALOG_DELETE_IMS)
        composeView.setTextWatcher(null)
        // The search view is closed and loses its handler only when the screen is finishing. A
        // plain stop keeps the search open for the next start.
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
        // Saved under the same keys that onStart reads back when it returns without new
        // conversation data.
        save("com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView.STATE", composeView.saveInstanceState())
        save("com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator.STATE", typingContainer.saveInstanceState())
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.sendTypingNotification(false)
        hideKeyboard()
    }

    protected fun saveComposedText() {
        // A disabled field shows a notice, not a draft, so its text is never stored as the unsent
        // message.
        if (composeView.compose.isEnabled) {
            presenter.setLastUnsentMessage(composeView.getCompose().text)
        }
    }

    private fun setupActionBar(){
        presenter.title.also { mTitleView.text = it }
        // The presence icon is shown only when the presenter gives one, and hidden otherwise.
        presenter.presenceIcon?.also {
            presenceOrConversationTypeIcon.setImageResource(it)
            presenceOrConversationTypeIcon.setVisible(true)
        } ?: presenceOrConversationTypeIcon.setVisible(false)

        // The subtitle is hidden when its text is blank.
        presenter.subtitleText.let { subtitle.text = it;subtitle.setVisible(it.isNotBlank())}
    }

    private fun updateScreen(){
        mTitleView.text = presenter.title
        // The adapter gets the account's user@domain, read from the presenter, on each screen
        // update.
        adapter.accountId = presenter.getAccountUserAtDomain()
        setupActionBar()
        updateComposeTextView(canSendMessage(true))

        // Only chat rooms get @-mention completion. A threshold of 1 shows suggestions after one
        // typed character, and the tokenizer sets where each mention starts. Other chats drop the
        // adapter.
        if(presenter.isChatRoom){
            chatRoomMentionsAdapter.setChatRoom(Optional.fromNullable(presenter.chatRoom))
            composeView.getCompose().setAdapter(chatRoomMentionsAdapter)
            composeView.getCompose().setThreshold(1)
            composeView.getCompose().setTokenizer(ChatRoomMentionsTokenizer())
        }
        else{
            composeView.getCompose().setAdapter(null)
        }

        invalidateMenu()
        updateSwipeRefresh()

        // With remote sync on, the refresh spinner starts here, and a 5 s timeout stops it if the
        // sync never reports back.
        if (presenter.remoteSyncEnabled()) fetchSyncedMsgsStart()

        // Where MDM forbids copy and paste, the compose field is blocked from it on every update.
        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(composeView.getCompose())
        }

        composeView.invalidateActions()

        // Conversations without a chat room close the search view here.
        if(presenter.chatRoom == null){
            mSearchView.close()
        }
    }

    private fun updateLastUnsentMessage() {
        val lastUnsentMessage: Editable? = presenter.getLastUnsentMessage()

        // The field is rewritten only when the stored draft differs from the current text. A null
        // or empty draft clears the field.
        if (lastUnsentMessage != composeView.compose.text) {
            if (!TextUtils.isEmpty(lastUnsentMessage)) {
                composeView.compose.setText(lastUnsentMessage)
            } else {
                composeView.compose.setText("")
            }
        }
    }

    private fun selectConversationInList(selectConversation: SelectConversation) {
        // Only tablet mode outside a call screen shows the conversation list beside this screen,
        // so only then is the selection forwarded to it.
        if (isInTabletMode() && !isInsideCallScreen()) {
            sendMessageObject(selectConversation, EMainScreenList.CONVERSATION_LIST)
        }
    }

    private fun animateTyping(showAnimation: Boolean) {
        if (showAnimation) {
            // The indicator is told whether this is a chat room when it starts.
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
            // Jumps to the newest message, the last adapter position.
            R.id.conversation_screen_more_messages_container ->
                    recyclerList.scrollToPosition(adapter.itemCount - 1)
            R.id.conversation_screen_msel_back -> adapter.clearSelection()
            R.id.conversation_screen_msel_copy -> presenter.prepareSelectedMessagesForCopying()
            // Confirmation dialog for deleting the selected messages
            R.id.conversation_screen_msel_del -> showDialog(DIALOG_DELETE_IMS)
            R.id.conversation_screen_msel_forward -> openForwardToDialog()
        }
        super.onClick(v)
    }

    override fun onActionVisibilityCheck(actionId: Int): Boolean? {
        // Decides which compose actions appear. Unknown ids are reported to CrashInDebug and
        // return null.
        return when (actionId) {
            R.id.add_file -> presenter.paperClipButtonVisible
            R.id.send_quick_response -> presenter.getQuickResponsesMenuItemVisible()
            else -> {
                CrashInDebug.with("ConvScreen", "Action with ID: $actionId not handled!")
                null
            }
        }
    }

    /**
     * Returns the panel view for a compose action. The file panel's two buttons route back to
     * onClick as the document and image pickers.
     */
    override fun onActionClicked(actionId: Int): View? {
        return when (actionId) {
            R.id.add_file -> {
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
                // Canned replies come from ten string resources. Empty strings are filtered out,
                // so unused slots never appear in the list.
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

                // The chosen reply replaces the current selection, or is inserted at the cursor.
                // For example, "Hello world" with the cursor at 5 and the reply " there" becomes
                // "Hello there world", with the cursor at 11.
                val adapter =
                        QuickResponseImAdapter(responses,
                                               branding,
                                               {
                                                   // Concat previous text, so we don't erase any
                                                   // content inside
                                                   val currentText =
                                                           composeView.compose.text.toString()
                                                   val selectionBeginning =
                                                           composeView.compose.selectionStart
                                                   val selectionEnd =
                                                           composeView.compose.selectionEnd

                                                   composeView.compose.setText(currentText.substring(
                                                           0,
                                                           selectionBeginning
                                                   ) + it + currentText.substring(selectionEnd))

                                                   var newPosition =
                                                           selectionBeginning + it.length

                                                   // The new cursor position is capped at 1000, the
                                                   // length the text watcher truncates to, so
                                                   // setSelection never points past the end after
                                                   // truncation.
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
                BIAnalytics.get().reportUIClick("quick-responses-used-in-chat")
                view
            }
            else -> {
                CrashInDebug.with("ConvScreen", "Action with ID: $actionId not handled!")
                null
            }
        }
    }

    override fun onActionShown() {
        hideKeyboard()
    }

    private fun onCreateContextMenu(menu: ContextMenu, position: Int) {
        // A stale position with no message gives a log entry and a toast, and no menu items are
        // added.
        val message: MessageListItemData? = presenter.dataProvider.getMessageAtPosition(position)

        if (message == null) {
            Log.e("ConvScreen", "onCreateContextMenu: No message at position $position!")
            toastShort(R.string.tMessageNotFound)
            return
        }

        // Recorded before any item is added, because every menu action and follow-up dialog reads
        // this id.
        lastLongClickedItemId = message.id

        // Delete is offered only for XMPP, SIP, SMS and SMS_API conversations.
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

        // Forward is offered outside call screens, for ordinary messages and for transfers that
        // allow forwarding.
        if (!isInsideCallScreen() && (!message.isTransfer() || message.isTransferValidForForwarding())
        ) {
            menu.add(0, 3, 0, R.string.tForward)
                    .setOnMenuItemClickListener(menuListener)
        }

        menu.add(0, 5, 0, R.string.tViewDetails)
                .setOnMenuItemClickListener(menuListener)
        menu.add(0, 2, 0, R.string.tSelect)
                .setOnMenuItemClickListener(menuListener)

        // Resend and resend-all appear only on a message that failed to send.
        if (message.errorFailedToSend) {
            menu.add(0, 6, 0, R.string.tResend)
                    .setOnMenuItemClickListener(menuListener)
            menu.add(0, 7, 0, R.string.tResendAll)
                    .setOnMenuItemClickListener(menuListener)
        }
    }

    private fun sendMessage(): Boolean {
        // On Wi-Fi-only registration without Wi-Fi, a warning is shown and nothing is sent.
        if (presenter.isWifiOnlyRegistration() && presenter.noWiFiConnectivity()) {
            checkWiFiWarning()
            return false
        }
        if (!canSendMessage(true)) {
            return false
        }

        val rawMessageWithMentions = composeView.compose.text
        // Mention spans are replaced by their wire usernames, so the sent text contains usernames,
        // not display names.
        val messageWithResolvedMentions: CharSequence =
                replaceDisplayNamesWithMentions(rawMessageWithMentions)

        val isMessageSent = presenter.sendMessage(messageWithResolvedMentions.toString())

        // The field and the stored draft are cleared only when the presenter accepted the message.
        // A failed send keeps the text for another try.
        if (isMessageSent) {
            composeView.compose.setText("")
            presenter.setLastUnsentMessage(null)
        }
        return isMessageSent
    }

    /**
     * The presenter returns 0 when sending is allowed, or a string resource id with the reason.
     * The reason is shown only when asked for and the screen is visible, and the result is whether
     * the reason was 0.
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
        // Releases the adapter and closes the mentions adapter when the screen is destroyed.
        adapter.cleanup()
        chatRoomMentionsAdapter.close()
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        // The number chooser returns one number, which is then called through XMPP.
        if (sender === EMainScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            val number = message.getString("RESULT_SELECTED_NUMBER")
            presenter.callXmppNumber(number)
        }

        if (sender === EMainScreenList.SMS_PICKER) {
            invalidateMenu()
            // An SMS picker result carries ACTION. "FORWARD_MESSAGES" forwards the whole
            // selection, and "FORWARD_MESSAGE" forwards only the long-clicked message. A missing
            // number list does nothing.
            if (message.containsKey("ACTION")) {
                if ("FORWARD_MESSAGES" ==
                                message.getString("ACTION")
                ) {
                    val numbersForForwardTo =
                            message.getParcelableArrayList<com.lanvino.common.controller.contacts.local.data.PhoneNumber>(
                                    "selected_numbers"
                            )
                    if (numbersForForwardTo != null) {
                        presenter.forwardSelectedSMSMessagesTo(numbersForForwardTo)
                    }
                } else if ("FORWARD_MESSAGE" ==
                                message.getString("ACTION")
                ) {
                    val numbersForForwardTo =
                            message.getParcelableArrayList<com.lanvino.common.controller.contacts.local.data.PhoneNumber>(
                                    "selected_numbers"
                            )
                    if (numbersForForwardTo != null) {
                        presenter.forwardSMSMessageTo(numbersForForwardTo, lastLongClickedItemId)
                    }
                }
            }
        }
    }

    /**
     * Routes picker results by sender identity. Files and gallery images are wrapped as FileInfo
     * paths before the presenter sends them, and unknown senders go to super.
     */
    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        if (sender === EMainScreenList.BUDDY_PICKER) {
            handleBuddyPickerMessageAction(message as BuddyPickerScreen.Result)
        } else if (sender === EMainScreenList.FILE_PICKER) {
            val result: FilePickerScreen.Result = message as FilePickerScreen.Result
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            val files: List<String> = result.files
            // Picking nothing shows a toast and sends nothing.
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

            // Gallery items are sent using their URI path as the file path.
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

    private fun handleBuddyPickerMessageAction(message: BuddyPickerScreen.Result) {
        invalidateMenu()
        // Without ACTION the picker was opened from add-more, so the picked buddies are added as
        // participants, keeping only XmppBuddy entries. With ACTION the buddies are forward
        // targets.
        if (message.originalBundle.containsKey("ACTION")) {
            if (message.originalBundle.getString("ACTION") == "FORWARD_MESSAGES") {
                presenter.forwardSelectedMessages(message.buddies)
            }

            if (message.originalBundle.getString("ACTION") == "FORWARD_MESSAGE") {
                presenter.forwardMessageAtPosition(message.buddies, lastLongClickedItemId)
            }
        } else {
            presenter.addParticipants(message.buddies.filterIsInstance<XmppBuddy>())
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        when (which) {
            // delete conversation
            DELETE_CHAT_DIALOG -> {
                // The text names a room only when the chat room's kind is ChatRoom. Any other
                // conversation gets the generic "are you sure" text.
                val isChatRoom: Boolean = presenter.chatRoom?.kind == ChatRoom.Kind.ChatRoom
                val message: String =
                    if (isChatRoom) getString(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
                    else getString(R.string.tAreYouSureDialog)

                val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
                // Not cancelable, so only Yes or No closes it. Yes runs the same presenter path as
                // leaving a room.
                alert.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.tYes)) { dialog, id -> presenter.handleDeleteConversation() }.setNegativeButton(getString(R.string.tNo)) { dialog, id -> dialog.dismiss() }
                return alert.create()
            }
            // delete the long-clicked message
            DIALOG_DELETE_IM -> {
                val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
                // Deletes the long-clicked message and not the selection.
                alert.setTitle(R.string.tDelete).setMessage(getString(R.string.tDeleteMessage)).setIcon(R.drawable.ic_delete).setCancelable(true).setPositiveButton(R.string.tYes) { dialog, whichButton -> presenter.deleteSelectedMessage(lastLongClickedItemId) }.setNegativeButton(R.string.tNo) { dialog, whichButton -> dialog.dismiss() }
                return alert.create()
            }
            // delete the selected messages
            DIALOG_DELETE_IMS -> {
                val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
                alert.setTitle(R.string.tDelete)
                val deleteMessages: String = getString(R.string.tDeleteMessages)
                // The message text is filled in with the current selection count.
                val message: String = String.format(deleteMessages, adapter.selectedMessageCount)
                alert.setMessage(message).setIcon(R.drawable.ic_delete).setCancelable(true).setPositiveButton(R.string.tYes) { dialog, whichButton -> presenter.deleteSelectedMessages() }.setNegativeButton(R.string.tNo) { dialog, whichButton -> dialog.dismiss() }
                return alert.create()
            }
            // details of the long-clicked message
            DIALOG_VIEW_DETAILS -> {
                // Returns null, so no dialog is shown, when the long-clicked message no longer
                // exists.
                val msg: MessageListItemData? = presenter.dataProvider.getMessageWithId(lastLongClickedItemId)
                if (msg == null) {
                    return null
                }

                var name: String? = null

                // For outgoing messages the name is the list of participants. For incoming
                // messages it is the sender's resolved name. Other kinds keep a null name.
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
            CONTACT_EDIT_OVERLAY -> {
                return ScreenHolderDialog.builder(activity).screen(EMainScreenList.CONTACT_EDIT).style(4).bundle(data).build()
            }
            // chat room details
            CHAT_ROOM_OVERLAY -> {
                return ScreenHolderDialog.builder(activity).screen(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN).style(4).bundle(data).build()
            }
            else -> return super.createDialog(which, data)
        }
    }

    /**
     * Forwards the whole selection. Transfers in the selection limit the picker to one recipient,
     * and file transfers limit it to XMPP buddies. SMS conversations use the SMS picker instead.
     */
    open fun openForwardToDialog() {
        saveComposedText()
        val data: Bundle = Bundle()
        data.putString("ACTION", "FORWARD_MESSAGES")
        if (!presenter.type.isSMS) {
            if (presenter.dataProvider.hasTransferMessagesInSelection()) {
                data.putInt("max_number_of_choices", 1)
            }
            if (!presenter.dataProvider.selectedFileTransferMessages.isEmpty()) {
                data.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
            }
            showScreenForResult(EMainScreenList.BUDDY_PICKER, data)
        } else {
            showScreenForResult(EMainScreenList.SMS_PICKER, data)
        }
    }

    /**
     * Forwards the long-clicked message only. A transfer limits the picker to one XMPP buddy, and
     * a message that can no longer be found opens nothing.
     */
    open fun openForwardMessageToDialog() {
        saveComposedText()
        val data: Bundle = Bundle()
        data.putString("ACTION", "FORWARD_MESSAGE")
        if (!presenter.type.isSMS) {
            val message: MessageListItemData? = presenter.dataProvider.getMessageWithId(lastLongClickedItemId)
            if (message == null) {
                return
            }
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
        if (!TextUtils.isEmpty(text)) {
            // After the text is set, the cursor goes to its end. Empty or null text clears the
            // field.
            composeView.compose.setText(text)
            composeView.compose.setSelection(text?.length ?: 0)
        } else {
            composeView.compose.setText("")
        }
    }

    /**
     * Shows exactly one of the two participant panels.
     */
    private fun setExpandedParticipantsPanelVisibility(visible: Boolean) {
        expandedParticipantsContainer.setVisible(visible)
        condensedParticipantsContainer.setVisible(!visible)
    }

    private fun updateSwipeRefresh() {
        // Pulling down loads older messages into the adapter. listUpdated stops the spinner when
        // the reload arrives.
        swipeRefresh.setOnRefreshListener {
            Log.d("ConvScreen", "onRefresh: ")
            adapter.loadMoreMessages()
        }
        swipeRefresh.setRefreshing(false)
    }

    private fun fetchSyncedMsgsStart() {
        // The spinner is switched on through post, so it is set after the view's pending work. The
        // timeout removes it after 5 s if no sync completion arrives.
        swipeRefresh.post { swipeRefresh.setRefreshing(true) }
        // stop the refresh indicator if the sync does not complete in time
        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000L)
    }

    private fun fetchSyncedMsgsEnd() {
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        swipeRefresh.setRefreshing(false)
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    animateTyping(false)
                }
            }
        }
        // Returns false, so the back key still goes on to normal handling after the typing
        // animation stops.
        return false
    }

    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        // Returns true only when WRITE_CONTACTS is already granted. Otherwise it requests it with
        // the given code and returns false, and the caller's action resumes in
        // onRequestPermissionsResult.
        if (!checkPermission("android.permission.WRITE_CONTACTS")) {
            requestPermission("android.permission.WRITE_CONTACTS", requestCode, getString(R.string.tPermissionContacts))
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. An empty array, as from a cancelled request,
        // does nothing.
        if (grantResults.isEmpty()) {
            return
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                117 -> presenter.handleSaveBuddy()
                131 -> adapter.notifyDataSetChanged()
                // The contact picker is opened through post, not directly inside the permission
                // callback.
                134 -> post { showScreenForResult(EMainScreenList.CONTACT_PICKER) }
                136 -> presenter.handleSaveContact()
            }
        }
    }

    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()

        // 10 ms after the keyboard closes, the list is fixed if the last item is only partly
        // visible. For example, with 20 items, if 18 is the last fully visible and 19 the last
        // partly visible, it scrolls to 19.
        ThreadExecutors.scheduleForegroundWork(Runnable {
            val totalItems = adapter.itemCount - 1
            val fullyVisibleItemPosition =
                layoutManager.findLastCompletelyVisibleItemPosition()
            val lastItem = layoutManager.findLastVisibleItemPosition()
            Log.d(
                "ConvScreen",
                "Last item in adapter is $totalItems. Last fully visible: $fullyVisibleItemPosition. Last partially visible: $lastItem"
            )
            if (fullyVisibleItemPosition == totalItems - 1 && lastItem == totalItems) {
                Log.d("ConvScreen", "Last is partially visible, should fix it.")
                recyclerList.scrollToPosition(totalItems)
            }
        }, 10)

        composeView.onSoftKeyboardClosed()
    }

    /**
     * The toolbar title is left empty, because the conversation name is shown in mTitleView.
     */
    override fun getTitle(): String {
        return ""
    }

    private fun sendTextToClipboard(text: String) {
        val clipBoard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is put on the clipboard as plain text with an empty label.
        val clipData = ClipData.newPlainText("", text)
        clipBoard.setPrimaryClip(clipData)
    }

    private fun handleClickOnEmailAddress(view: View, address: String) {
        // Offers call, chat, video and email options for an address tapped in a message. The first
        // three go to the presenter.
        val popup = PopupMenu(activity, view)
        val menu = popup.menu

        menu.add(String.format(getString(R.string.tUrlOptionCall), address)).onClick {
            presenter.userWantsToAudioCall(address)
        }

        menu.add(String.format(getString(R.string.tUrlOptionIM), address)).onClick {
            presenter.userWantsToChatWith(address)
        }

        menu.add(String.format(getString(R.string.tUrlOptionVideo), address)).onClick {
            presenter.userWantsToVideoCall(address)
        }

        menu.add(String.format(getString(R.string.tUrlOptionEmail), address)).onClick {
            trySendEmailTo(address)
        }
        showPopupMenu(popup)

    }

    private fun trySendEmailTo(address: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.fromParts("mailto", address, null)
        // The mail app is started only if some app handles mailto. Otherwise an
        // invalid-email-client toast is shown.
        if (AndroidUtils.canHandleIntent(intent, activity)) {
            activity.startActivity(intent)
        } else {
            toastLong(R.string.tInvalidEmailClient)
        }
    }
}
