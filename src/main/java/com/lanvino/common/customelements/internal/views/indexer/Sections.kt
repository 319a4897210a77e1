package com.lanvino.common.customelements.internal.views.indexer

/**
 * The alphabet sections of a sorted list, for a [android.widget.SectionIndexer]: each item's
 * section is the first letter of its sort key, upper-cased ("#" for a key that does not start with
 * a letter); sections follow the order of the items.
 */
class Sections(sortKeys: Sequence<String>) {

    constructor(sortKeys: List<String>) : this(sortKeys.asSequence())

    /** The section names, in list order, each once. */
    val sections: Array<String>

    /** The position of the first item of each section. */
    private val sectionStarts: IntArray

    /** The section of each item. */
    private val itemSections: IntArray

    init {
        val names = ArrayList<String>()
        val starts = ArrayList<Int>()
        val ofItems = ArrayList<Int>()
        sortKeys.forEachIndexed { position, key ->
            val name = sectionOf(key)
            if (names.isEmpty() || names.last() != name) {
                names.add(name)
                starts.add(position)
            }
            ofItems.add(names.size - 1)
        }
        sections = names.toTypedArray()
        sectionStarts = starts.toIntArray()
        itemSections = ofItems.toIntArray()
    }

    fun getPositionForSection(sectionIndex: Int): Int =
            if (sectionStarts.isEmpty()) 0 else sectionStarts[sectionIndex.coerceIn(0, sectionStarts.size - 1)]

    fun getSectionForPosition(position: Int): Int =
            if (itemSections.isEmpty()) 0 else itemSections[position.coerceIn(0, itemSections.size - 1)]

    private companion object {
        fun sectionOf(sortKey: String): String {
            val first = sortKey.trimStart().firstOrNull()
            return if (first != null && first.isLetter()) first.uppercase() else "#"
        }
    }
}
