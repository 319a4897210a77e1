package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.MultiAutoCompleteTextView

/**
 * Splits the compose text into mention tokens for the mentions drop-down: a token starts at an
 * "@" that begins the text or follows whitespace, and the token handed to the filter keeps its
 * "@" (the mentions filter only matches strings that start with "@").
 */
class ChatRoomMentionsTokenizer : MultiAutoCompleteTextView.Tokenizer {

    override fun findTokenStart(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i > 0) {
            val c = text[i - 1]
            if (c == '@' && (i - 1 == 0 || Character.isWhitespace(text[i - 2]))) {
                return i - 1
            }
            if (Character.isWhitespace(c)) {
                break
            }
            i--
        }
        // No mention here: an empty token, so nothing is looked up.
        return cursor
    }

    override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
        var i = cursor
        while (i < text.length) {
            if (Character.isWhitespace(text[i])) {
                return i
            }
            i++
        }
        return text.length
    }

    /**
     * A chosen mention is followed by a space, keeping the spans of the chosen text.
     */
    override fun terminateToken(text: CharSequence): CharSequence {
        if (text.isNotEmpty() && Character.isWhitespace(text[text.length - 1])) {
            return text
        }
        return if (text is Spanned) {
            val terminated = SpannableString("$text ")
            TextUtils.copySpansFrom(text, 0, text.length, Any::class.java, terminated, 0)
            terminated
        } else {
            "$text "
        }
    }
}
