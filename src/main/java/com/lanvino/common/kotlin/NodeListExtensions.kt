package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * The nodes of the list, in document order, for use with Kotlin's collection functions.
 */
fun NodeList.asIterable(): Iterable<Node> = Iterable {
    object : Iterator<Node> {
        private var index = 0

        override fun hasNext(): Boolean = index < length

        override fun next(): Node {
            if (!hasNext()) throw NoSuchElementException()
            return item(index++)
        }
    }
}
