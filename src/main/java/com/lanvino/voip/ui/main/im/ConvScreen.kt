package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintBothForNormalAndClicked
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClicked
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateList
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> :
    AbstractScreen<Presenter>(),
    View.OnKeyListener,
    ComposeMessageView.ActionsController {

    companion object {
        /**
         * These dialog ids and the overlay ids below must stay distinct, since each one selects
         * which dialog or overlay is shown.
         */
        private const val DIALOG_DELETE_IMS = 13631490
        private const val DIALOG_DELETE_IM = 13631491
        private const val DELETE_CHAT_DIALOG = 13631492

        // Dialog and overlay ids
        private const val CHAT_ROOM_OVERLAY = 851974
        private const val CONTACT_EDIT_OVERLAY = 851969
        private const val DIALOG_VIEW_DETAILS = 851975

        /**
         * Bundle key for lastLongClickedItemId, so a context action still targets the right
         * message after recreation.
         */
        private const val LAST_LONG_CLICKED_ID = "LAST_LONG_CLICKED_ID"

        private const val CONTEXT_DELETE = 1
        private const val CONTEXT_SELECT = 2
        private const val CONTEXT_FORWARD = 3
        private const val CONTEXT_COPY_TEXT = 4
        private const val CONTEXT_VIEW_DETAILS = 5
        private const val CONTEXT_RESEND = 6
        private const val CONTEXT_RESEND_ALL = 7

        /**
         * Bundle key for the search view state; the value is prefixed to keep it apart from keys
         * used by other screens.
         */
        private const val SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"

        private const val COLLAB_SCREEN_SMALL_SIZE = 2000

        // Save sublayout state
        private const val KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE = "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"
        /**
         * The conversation id is saved with the list state, so saved scroll state can be matched
         * to the conversation it came from.
         */
        private const val KEY_LAYOUT_STATE_LIST = "LAYOUT_CONVERSATION_STATE"
        private const val KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG = "LAYOUT_NEW_MESSAGES_STATE"
        private const val KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"
    }


    @Clickable
    @InjectView(value = R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    @InjectView(value = R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    @InjectView(value = R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorAboutText, normalTint = ESetting.ColorBrandTint)
    @InjectView(value = R.id.send_message)
    private lateinit var mSendButton: ImageView

    @InjectView(value = R.id.conversation_screen_presence_or_conversation_type_icon)
    private lateinit var presenceOrConversationTypeIcon: ImageView

    @InjectView(value = R.id.conversation_screen_private_chat_room)
    private lateinit var privateChatRoomIcon: ImageView

    @ColorTextContrasted(ESetting.ColorNavBar)
    @InjectView(value = R.id.conversation_screen_tvContactName)
    internal lateinit var mTitleView: TextView

    @ColorTextContrasted(ESetting.ColorNavBar)
    @InjectView(value = R.id.conversation_screen_subtitle)
    private lateinit var subtitle: TextView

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
     * -1 means no message is selected; real ids are expected to be non-negative.
     */
    private var selectedMessageId: Long = -1

    /**
     * Lets menu clicks be switched off for a while, so no menu action runs while the flag is
     * false.
     */
    private var menuItemClickEnabled: Boolean = true

    @InjectView(value = R.id.conversation_screen_llTypingContainer)
    private lateinit var typingContainer: TypingIndicator

    /**
     * Holds saved list state until it can be applied; null when there is nothing to restore.
     */
    private var lastListState: Bundle? = null
    private lateinit var adapter: ConvAdapter

    /**
     * -1 until a message is long-clicked; menu actions read this value, so it must be set before
     * the menu is shown.
     */
    private var lastLongClickedItemId: Long = -1
    private var layoutManager: LinearLayoutManager? = null
    private var dividerItemDecoration: DividerItemDecoration? = null

    private lateinit var chatRoomMentionsAdapter: ChatRoomMentionsAdapter

    // Menu when long clicking on chat message to select, delete, copy or forward
    private val menuListener = MenuItem.OnMenuItemClickListener {
        when (it.itemId) {
            CONTEXT_DELETE -> showDialog(DIALOG_DELETE_IM)
            // Turns the long-clicked message into the first selection; nothing happens if the id
            // no longer has a position in the data provider.
            CONTEXT_SELECT -> presenter.dataProvider.getMessagePosition(lastLongClickedItemId)?.let { onItemLongClicked(it) }
            CONTEXT_FORWARD -> openForwardMessageToDialog()
            // Copies by the long-clicked id rather than the multi-select set, so it works outside
            // selection mode.
            CONTEXT_COPY_TEXT -> presenter.copySelectedMessages(lastLongClickedItemId)
            CONTEXT_VIEW_DETAILS -> {
                showDialog(DIALOG_VIEW_DETAILS)
            }
            CONTEXT_RESEND -> {
                // The message is looked up again by id at click time, so a message removed since
                // the long click is passed as whatever the lookup returns.
                presenter.resendMessage(presenter.dataProvider.getMessageWithId(lastLongClickedItemId))
            }
            CONTEXT_RESEND_ALL -> {
                presenter.resendAllMessages()
            }
        }
        // Always returns true so the click is treated as handled, even for ids not listed above.
        true
    }

    /**
     * Kept as one instance so the same Runnable can be posted and later removed from a handler.
     */
    private val mRunnableImSyncLoadComplete = Runnable {
        fetchSyncedMsgsEnd()
    }

    private val mMessageTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Fires on every change while the text is at or above 1000 characters, so typing at
            // the limit can show the toast repeatedly.
            if (s.length >= 1000) {
                toastLong(R.string.tMaximumLengthOfMessageReached)
            }
        }

        override fun afterTextChanged(text: Editable) {
            // Sent before truncation so an empty field reports not typing and any other text
            // reports typing, on every edit.
            presenter.sendTypingNotification(!TextUtils.isEmpty(text))

            // truncate
            SdkStringCutter.truncate(text, 1000)

            // assign spans; the flag keeps span changes from re-entering this block
            if (!inAssignSpansIfMentionWithDisplayName) {
                // Set before calling so that span edits made inside the call, which fire this
                // watcher again, skip this block instead of recursing.
                inAssignSpansIfMentionWithDisplayName = true
                try {
                    assignSpansIfMentionWithDisplayName(
                        text,
                        { presenter.mentionDisplayName() },
                        { presenter.contactSearch(it) },
                        activity.resources.getColor(ConvAdapter.linkColor, null)
                    )
                } finally {
                    // Cleared in finally so an exception from span assignment cannot leave the
                    // flag set and disable mention spans for the rest of the screen's life.
                    inAssignSpansIfMentionWithDisplayName = false
                }
            }

            // strip invalid spans
            stripInvalidSpans(text)
        }

        // Kept on the watcher object itself, so the guard is per watcher instance and only covers
        // re-entry on the same thread.
        var inAssignSpansIfMentionWithDisplayName = false
    }

}
