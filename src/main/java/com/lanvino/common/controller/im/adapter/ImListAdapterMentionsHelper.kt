/*
 * Turns chat room message text into a styled CharSequence in which mentions are highlighted and
 * clickable. processMentions finds mentions with MentionsFinder, splitMessageToChunks cuts the
 * text into plain and mention chunks, and filterKnownMentionsAndExpandUsernamesToDisplayNames
 * sorts each mention into @all, another buddy, the user's own account, or plain text. The parts
 * are then joined in a SpannableStringBuilder, with MentionsSpanner styling and click callbacks
 * added per mention. The XmppBuddies instance is the only shared state and is read on each lookup.
 */
package com.lanvino.common.controller.im.adapter

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.Mention
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner

class ImListAdapterMentionsHelper(private val xmppBuddies: XmppBuddies) {

    companion object {
        val spanTypesUsed: List<Class<out Any>> = listOf(
            ForegroundColorSpan::class.java,
            ClickableSpan::class.java,
            StyleSpan::class.java,
        )
    }

    fun splitMessageToChunks(messageText: String, mentions: List<Mention>): ChunkedString<Mention> {
        val mentionsSorted = mentions.sortedBy { it.start }
        val chunks = ArrayList<ChunkedString.Chunk<Mention>>()

        var currentStart = 0
        for (mention in mentionsSorted) {
            // Skips the gap when a mention starts at index 0 or right where the previous one
            // ended, so no empty plain chunks are produced.
            if (currentStart < mention.start) {
                val plainText = messageText.substring(currentStart, mention.start)
                chunks.add(ChunkedString.Chunk(plainText, null))
            }
            val mentionText = messageText.substring(mention.start, mention.start + mention.length)
            chunks.add(ChunkedString.Chunk(mentionText, mention))
            currentStart = mention.start + mention.length
        }
        if (currentStart < messageText.length) {
            val plainText = messageText.substring(currentStart, messageText.length)
            chunks.add(ChunkedString.Chunk(plainText, null))
        }

        return ChunkedString(chunks)
    }

    fun filterKnownMentionsAndExpandUsernamesToDisplayNames(
        chunkedString: ChunkedString<Mention>
    ): List<PlainTextOrMentionChunk> {

        // Mentions that address the whole room rather than a single buddy
        val isHardcodedMention = { mentionText: String ->
            mentionText.equals("@all", ignoreCase = true)
        }

        val findBuddy = { mentionText: String ->
            val mentionUsername = mentionText.trimStart(*charArrayOf())
            xmppBuddies.allBuddies.firstOrNull {
                mentionUsername.equals(ImpsUtils.getUsernameFromAddress(it.imAddress), ignoreCase = true)
            }
        }

        val findSelf = { mentionText: String ->
            val mentionUsername = mentionText.trimStart(*charArrayOf())
            xmppBuddies.selfInfos.firstOrNull {
                mentionUsername.equals(ImpsUtils.getUsernameFromAddress(it.imAddress), ignoreCase = true)
            }
        }

        // Order matters: untagged chunks stay plain, @all in any letter case comes next, then the
        // buddy list is searched before the user's own entries, so a name found in both becomes a
        // buddy mention. A mention that matches nobody falls back to plain text and gets no
        // styling.
        return chunkedString.map { chunk ->
            if (chunk.tag == null) {
                PlainTextOrMentionChunk.PlainText(chunk.text)
            } else if (isHardcodedMention(chunk.text)) {
                PlainTextOrMentionChunk.HardcodedMention(chunk.text)
            } else {
                val buddy = findBuddy(chunk.text)
                if (buddy != null) {
                    // Shows the display name when it is not blank, e.g. "@bob" for a buddy whose
                    // display name is "Bob Smith" becomes "@Bob Smith"; the raw mention text is
                    // kept alongside for styling.
                    val withDisplayName = "@${buddy.displayName}".takeIf { !buddy.displayName.isNullOrBlank() } ?: chunk.text
                    PlainTextOrMentionChunk.BuddyNotSelfMention(withDisplayName, chunk.text, buddy)
                } else {
                    val self = findSelf(chunk.text)
                    if (self != null) {
                        val withDisplayName = "@${self.displayName}".takeIf { !self.displayName.isNullOrBlank() } ?: chunk.text
                        PlainTextOrMentionChunk.SelfMention(withDisplayName, chunk.text, self)
                    } else {
                        PlainTextOrMentionChunk.PlainText(chunk.text)
                    }
                }
            }
        }
    }

    fun processMentions(
        messageText: String?,
        spanForeColor: Int,
        isChatRoom: Boolean,
        onBuddyClicked: (XmppBuddy) -> Unit,
        onSelfClicked: (XmppBuddy) -> Unit,
    ): CharSequence? {
        // Direct chats, null or blank text, and text with no mentions found are returned
        // untouched, so only chat room messages with mentions are turned into a spannable.
        if (!isChatRoom) return messageText
        if (messageText.isNullOrBlank()) return messageText

        val detectedMentions = MentionsFinder.findMentions(messageText)
        if (detectedMentions.isEmpty()) return messageText

        val messageParts = splitMessageToChunks(messageText, detectedMentions)
        val processedMessageParts = filterKnownMentionsAndExpandUsernamesToDisplayNames(messageParts)
        val builder = SpannableStringBuilder()
        for (part in processedMessageParts) {
            // Span offsets come from the builder rather than the source text, because display-name
            // expansion can change each chunk's length.
            val partStart = builder.length
            builder.append(part.text)
            val partEnd = builder.length
            if (part is PlainTextOrMentionChunk.HardcodedMention) {
                MentionsSpanner.setSpans(builder, spanForeColor, partStart, partEnd, part.text)
            }
            if (part is PlainTextOrMentionChunk.BuddyNotSelfMention) {
                MentionsSpanner.setSpans(builder, spanForeColor, partStart, partEnd, part.originalText)
                val buddyClickSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onBuddyClicked(part.buddy)
                    }
                }
                // Exclusive-exclusive bounds keep text inserted at either edge of the mention
                // outside the clickable range.
                builder.setSpan(buddyClickSpan, partStart, partEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (part is PlainTextOrMentionChunk.SelfMention) {
                MentionsSpanner.setSpans(builder, spanForeColor, partStart, partEnd, part.originalText)
                val selfClickSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onSelfClicked(part.buddy)
                    }
                }
                builder.setSpan(selfClickSpan, partStart, partEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        return builder
    }
}
