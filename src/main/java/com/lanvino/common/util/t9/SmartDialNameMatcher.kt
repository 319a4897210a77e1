package com.lanvino.common.util.t9

/**
 * Matches a dial pad query against names and numbers. Letters count as the digit of their key
 * (2 = abc ... 9 = wxyz), so "5646" matches "John". A name matches when the query runs from the
 * start of one of its words, on through the following words (skipping spaces and punctuation),
 * and may jump from a word to the start of the next one ("56" matches "John Mason" by "J" + "M").
 */
class SmartDialNameMatcher(query: String) {

    /** A matched range, start inclusive and end exclusive. */
    data class MatchPosition(val start: Int, val end: Int)

    private val queryKeys: String = query.filter { it.isLetterOrDigit() }.map(::keyOf).joinToString("")

    /** The ranges the last [matchesName] call matched. */
    var matchPositions: List<MatchPosition> = emptyList()
        private set

    fun matchesName(name: String): Boolean {
        matchPositions = emptyList()
        if (queryKeys.isEmpty()) return false
        for (start in name.indices) {
            if (isWordStart(name, start)) {
                val ranges = mutableListOf<MatchPosition>()
                if (match(name, start, 0, ranges)) {
                    matchPositions = merge(ranges)
                    return true
                }
            }
        }
        return false
    }

    /** Where the query's digits occur in the number's digits, as a range of the number text. */
    fun matchesNumber(number: String): MatchPosition? {
        if (queryKeys.isEmpty()) return null
        val digitIndexes = number.indices.filter { number[it].isDigit() || number[it] == '*' || number[it] == '#' }
        val digits = digitIndexes.map { number[it] }.joinToString("")
        val at = digits.indexOf(queryKeys)
        if (at < 0) return null
        return MatchPosition(digitIndexes[at], digitIndexes[at + queryKeys.length - 1] + 1)
    }

    private fun match(name: String, pos: Int, q: Int, ranges: MutableList<MatchPosition>): Boolean {
        if (q == queryKeys.length) return true
        var i = pos
        while (i < name.length && !name[i].isLetterOrDigit()) i++
        if (i >= name.length || keyOf(name[i]) != queryKeys[q]) return false
        ranges.add(MatchPosition(i, i + 1))
        // Go on in this word (or across a separator into the next), or jump to a later word start.
        if (match(name, i + 1, q + 1, ranges)) return true
        var next = i + 1
        while (next < name.length) {
            if (isWordStart(name, next) && match(name, next, q + 1, ranges)) return true
            next++
        }
        ranges.removeAt(ranges.size - 1)
        return false
    }

    private fun isWordStart(name: String, i: Int) = name[i].isLetterOrDigit() && (i == 0 || !name[i - 1].isLetterOrDigit())

    private fun merge(ranges: List<MatchPosition>): List<MatchPosition> {
        val result = mutableListOf<MatchPosition>()
        for (r in ranges.sortedBy { it.start }) {
            val last = result.lastOrNull()
            if (last != null && last.end == r.start) result[result.size - 1] = MatchPosition(last.start, r.end)
            else result.add(r)
        }
        return result
    }

    companion object {
        private const val KEYS = "22233344455566677778889999"

        private fun keyOf(c: Char): Char {
            val lower = c.lowercaseChar()
            return if (lower in 'a'..'z') KEYS[lower - 'a'] else lower
        }
    }
}
