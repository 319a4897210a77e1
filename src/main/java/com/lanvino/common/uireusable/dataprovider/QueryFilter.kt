/*
 * Decides whether a text matches a query split into tokens, and marks where the tokens matched. A
 * query string is turned into QueryTokens once. isMatch and colorizeMatches then run the same
 * word-prefix search: the first only wants the yes/no answer, and the second passes a callback
 * that adds a colored span at each match.
 */
package com.lanvino.common.uireusable.dataprovider

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.lanvino.common.ui.PackedColor

class QueryFilter(private val highlightColor: PackedColor) {

    class QueryTokens(val tokens: List<String>)

    companion object {
        fun getQueryTokens(queryString: String): QueryTokens {
            val tokens = tokenize(queryString)
            return QueryTokens(tokens)
        }

        // Every token has to occur (case-insensitively) at the start of the text or right after whitespace
        private fun findTokens(charSequence: CharSequence?, queryTokens: QueryTokens, tokenMatchCallback: ((Int, Int) -> Unit)?): Boolean {
            // A null text never matches, and an empty token list matches any non-null text.
            if (charSequence == null) return false
            if (queryTokens.tokens.isEmpty()) return true

            // Each token is checked on its own, so two tokens may match the same word, and only
            // the first qualifying occurrence of each token reaches the callback. Example: in
            // "Anna Berg", "ber" is found at 5 after a space and matches. "nna" is found at 1
            // after "A", the search from 2 finds nothing, and the whole check fails.
            for (t in queryTokens.tokens) {
                var nextTokenStartIndex = charSequence.indexOf(t, 0, true)
                if (nextTokenStartIndex < 0) return false

                var isMatch = false

                if (nextTokenStartIndex == 0) {
                    tokenMatchCallback?.invoke(nextTokenStartIndex, t.length)
                    isMatch = true
                } else {
                    while (nextTokenStartIndex >= 0) {
                        val previousChar = charSequence[nextTokenStartIndex - 1]
                        if (previousChar.isWhitespace()) {
                            tokenMatchCallback?.invoke(nextTokenStartIndex, t.length)
                            isMatch = true
                            break
                        }

                        if (nextTokenStartIndex < charSequence.length - 1) {
                            nextTokenStartIndex = charSequence.indexOf(t, nextTokenStartIndex + 1, true)
                        } else {
                            break
                        }
                    }
                }

                if (!isMatch) return false
            }

            return true
        }
    }

    fun colorizeMatches(charSequence: CharSequence?, queryTokens: QueryTokens): CharSequence? {
        if (charSequence == null) return charSequence

        var result = charSequence

        // Converts to a Spannable only on the first match; text that is already Spannable gets the
        // spans set on the caller's own object. Tokens that matched before a failing token stay
        // colored.
        findTokens(result, queryTokens) { startIndex, length ->
            val spannable = result as? Spannable ?: SpannableString.valueOf(result).also { result = it }
            spannable.setSpan(
                ForegroundColorSpan(highlightColor.value), startIndex, startIndex + length, 0
            )
        }

        return result
    }

    fun isMatch(charSequence: CharSequence?, queryTokens: QueryTokens): Boolean {
        return findTokens(charSequence, queryTokens, null)
    }
}
