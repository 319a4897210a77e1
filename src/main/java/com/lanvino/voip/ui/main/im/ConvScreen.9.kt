package com.lanvino.voip.ui.main.im

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.Spanned
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(),
    View.OnKeyListener,
    ComposeMessageView.ActionsController {

    @InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView

    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()

        ThreadExecutors.scheduleForegroundWork(Runnable {
            // This is the index of the last item, not a count. With 5 items it is 4, and an empty
            // adapter gives -1.
            val totalItems = adapter.itemCount - 1
            val fullyVisibleItemPosition =
                layoutManager.findLastCompletelyVisibleItemPosition()
            val lastItem = layoutManager.findLastVisibleItemPosition()
            Log.d(
                "ConvScreen",
                "Last item in adapter is $totalItems. Last fully visible: $fullyVisibleItemPosition. Last partially visible: $lastItem"
            )
            // This applies only when the last adapter item is partly visible and the one before it
            // is fully visible. In that case the list scrolls so the last message is fully shown
            // once the keyboard is gone.
            if (fullyVisibleItemPosition == totalItems - 1 && lastItem == totalItems) {
                Log.d("ConvScreen", "Last is partially visible, should fix it.")
                recyclerList.scrollToPosition(totalItems)
            }
        }, 10)

        composeView.onSoftKeyboardClosed()
    }

    override fun getTitle(): String {
        return ""
    }

    class SelectConversation(val conversation: Conversation)

    private fun sendTextToClipboard(text: String) {
        val clipBoard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        /**
         * The clip label is empty, and only the text itself is copied.
         */
        val clipData = ClipData.newPlainText("", text)
        clipBoard.setPrimaryClip(clipData)
    }

    private fun handleClickOnEmailAddress(view: View, address: String) {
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
        // The mailto intent is started only if some activity can handle it. Otherwise the user is
        // told there is no email client.
        if (AndroidUtils.canHandleIntent(intent, activity)) {
            activity.startActivity(intent)
        } else {
            toastLong(R.string.tInvalidEmailClient)
        }
    }

    companion object {
        fun assignSpansIfMentionWithDisplayName(
                text: Editable,
                isChatRoom: () -> Boolean,
                getBuddyByDisplayName: (String) -> XmppBuddy?,
                spanForeColor: Int) {
            // Mentions are only resolved in chat rooms, after a delimiter has just been typed. At
            // least three characters are needed, for "@", one name character and the delimiter.
            if (!isChatRoom() || text.length < 3 ||
                    !MentionsFinder.isMentionDelimiter(text.last())) {
                return
            }
            val atSignIndex = text.lastIndexOf("@")
            // The "@" must start the text or follow a delimiter, so an "@" inside a word such as
            // an email address is not treated as a mention.
            if (atSignIndex < 0 || (atSignIndex != 0 && !MentionsFinder.isMentionDelimiter(text[atSignIndex - 1]))) {
                return
            }
            // We will try to look up a buddy by the display name recently typed in that chatroom
            val mentionName = text.subSequence(atSignIndex + 1, text.length).toString()
            val potentialBuddy = getBuddyByDisplayName(mentionName)
            if (potentialBuddy == null) {
                // If we can't find a buddy, we will check if the text is a well-known mention.
                // If it is, we will apply a span for it.
                val wellKnowIfFoundMention = WellKnowMention.values().find { foundMention ->
                    foundMention.atText.trim() == ("@" + mentionName).trim()
                }
                wellKnowIfFoundMention?.let {
                    // The span ends at text.length - 1, which leaves the trailing delimiter
                    // outside it.
                    MentionsSpanner.setSpans(text, spanForeColor, atSignIndex, text.length - 1,
                            it.atText)
                }
                return
            }
            val previousSpan = text.getSpans(
                    atSignIndex + 1,
                    atSignIndex + 2,
                    MentionsSpanner.MentionInfo::class.java
            )
            // If a MentionInfo span already covers the first character after the "@", the mention
            // was already converted and is not spanned a second time.
            if (previousSpan.isEmpty()) {
                // The span carries "@username" taken from the buddy's IM address, while the text
                // shows the display name.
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
            // Spans are applied from the last start to the first, so each replacement changes only
            // text after the spans not yet handled; their start and end offsets, taken from the
            // original text, stay valid.
            val sortedByReverseTime = mentionSpans.sortedByDescending { text.getSpanStart(it) }
            var toReturn = text.toString()
            sortedByReverseTime.forEach {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                val wireText = it.getWireText()
                toReturn = toReturn.replaceRange(start, end, wireText)
            }
            return toReturn
        }

        fun stripInvalidSpans(text: Editable) {
            val spans = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java)
            spans.forEach {
                val realSpanStart = text.getSpanStart(it)
                val realSpanEnd = text.getSpanEnd(it)
                // A span whose covered range no longer matches the length it was created with has
                // been partly edited or deleted. Its MentionInfo and all of its companion spans
                // are removed together, so no styling is left behind.
                if (realSpanEnd - realSpanStart != it.length) {
                    // Remove span, it's invalid
                    (it.otherSpans + it).forEach {
                        text.removeSpan(it)
                    }
                }
            }
        }
    }
}
