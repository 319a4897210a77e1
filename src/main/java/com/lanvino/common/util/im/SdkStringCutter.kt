package com.lanvino.common.util.im

import android.text.Editable

/** Cuts text to what the SDK takes in one message. */
object SdkStringCutter {
    /**
     * The text unchanged when it has at most [maxLength] characters; else its first [maxLength]
     * characters, one less when the cut would split a surrogate pair.
     */
    @JvmStatic
    fun truncate(text: String, maxLength: Int): String {
        if (text.length <= maxLength) return text
        val end = if (maxLength > 0 && Character.isHighSurrogate(text[maxLength - 1])) maxLength - 1 else maxLength
        return text.substring(0, end)
    }

    /** Cuts the text in place the same way: what lies past the cut is deleted. */
    @JvmStatic
    fun truncate(text: Editable, maxLength: Int) {
        if (text.length <= maxLength) return
        val end = if (maxLength > 0 && Character.isHighSurrogate(text[maxLength - 1])) maxLength - 1 else maxLength
        text.delete(end, text.length)
    }
}
