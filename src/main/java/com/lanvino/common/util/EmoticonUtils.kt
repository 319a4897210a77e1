package com.lanvino.common.util

/**
 * Text emoticons (":)", ";)", "<3", ...) as emoji.
 */
object EmoticonUtils {

    private val EMOTICONS = linkedMapOf(
            ":-)" to "\uD83D\uDE42",
            ":)" to "\uD83D\uDE42",
            ":-(" to "\uD83D\uDE41",
            ":(" to "\uD83D\uDE41",
            ";-)" to "\uD83D\uDE09",
            ";)" to "\uD83D\uDE09",
            ":-D" to "\uD83D\uDE00",
            ":D" to "\uD83D\uDE00",
            ":-P" to "\uD83D\uDE1B",
            ":P" to "\uD83D\uDE1B",
            ":-O" to "\uD83D\uDE2E",
            ":O" to "\uD83D\uDE2E",
            ":'(" to "\uD83D\uDE22",
            "<3" to "\u2764\uFE0F"
    )

    /**
     * The text with each emoticon that stands as a word of its own (between blanks or at either
     * end) replaced by its emoji; everything else is left as it is.
     */
    @JvmStatic
    fun injectEmoticons(text: String): String {
        val result = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val atWordStart = i == 0 || text[i - 1].isWhitespace()
            val match = if (atWordStart) EMOTICONS.keys.firstOrNull { emoticon ->
                text.startsWith(emoticon, i) &&
                        (i + emoticon.length == text.length || text[i + emoticon.length].isWhitespace())
            } else null
            if (match != null) {
                result.append(EMOTICONS.getValue(match))
                i += match.length
            } else {
                result.append(text[i])
                i++
            }
        }
        return result.toString()
    }
}
