package com.lanvino.common.ui.util

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorInt

/**
 * Colours, in a text view, every occurrence (ignoring case) of the text searched for.
 */
class SearchQueryColorizer(@ColorInt private val color: Int) {

    /** An empty query leaves the text as it is. */
    fun colorize(textView: TextView, query: String?) {
        if (query.isNullOrEmpty()) return
        val text = textView.text ?: return
        var spannable: Spannable? = null
        var start = text.indexOf(query, 0, ignoreCase = true)
        while (start >= 0) {
            val target = spannable ?: SpannableString(text).also { spannable = it }
            target.setSpan(ForegroundColorSpan(color), start, start + query.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(query, start + query.length, ignoreCase = true)
        }
        spannable?.let { textView.text = it }
    }
}
