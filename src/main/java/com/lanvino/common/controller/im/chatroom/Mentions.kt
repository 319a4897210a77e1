package com.lanvino.common.controller.im.chatroom

import android.graphics.Typeface
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/** An "@name" in a message text: where it starts and how long it is. */
data class Mention(val start: Int, val length: Int)

/** The mentions that address the whole room. */
enum class WellKnowMention(val atText: String) {
    ALL("@all"),
}

/** Finds the "@name" mentions of a text: an "@" at the start or after a delimiter, up to the next delimiter. */
object MentionsFinder {

    /** White space and the punctuation that ends a name. */
    @JvmStatic
    fun isMentionDelimiter(c: Char): Boolean = c.isWhitespace() || c in ",.;:!?()[]{}\"'"

    @JvmStatic
    fun findMentions(text: String): List<Mention> {
        val mentions = ArrayList<Mention>()
        var i = 0
        while (i < text.length) {
            if (text[i] == '@' && (i == 0 || isMentionDelimiter(text[i - 1]))) {
                var end = i + 1
                while (end < text.length && !isMentionDelimiter(text[end])) end++
                if (end > i + 1) mentions.add(Mention(i, end - i))
                i = end
            } else {
                i++
            }
        }
        return mentions
    }
}

/** Marks a mention in editable text: coloured, bold, and carrying the text that is sent for it. */
object MentionsSpanner {

    /**
     * The span of a mention; [getWireText] is what is sent in its place (the "@username"),
     * [length] the length of the shown text, [otherSpans] the styling spans set with it.
     */
    class MentionInfo(private val wireText: String, val length: Int, val otherSpans: List<Any>) {
        fun getWireText(): String = wireText
    }

    @JvmStatic
    fun setSpans(text: Spannable, color: Int, start: Int, end: Int, wireText: String) {
        val others = listOf<Any>(ForegroundColorSpan(color), StyleSpan(Typeface.BOLD))
        for (span in others) text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(MentionInfo(wireText, end - start, others), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
