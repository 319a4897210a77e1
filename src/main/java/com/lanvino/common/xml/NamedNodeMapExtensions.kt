package com.lanvino.common.xml

import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node

/**
 * The map's nodes in index order, read through the live map on each iteration.
 */
fun NamedNodeMap.asIterable(): Iterable<Node> = Iterable {
    object : Iterator<Node> {
        private var index = 0
        override fun hasNext(): Boolean = index < length
        override fun next(): Node {
            if (!hasNext()) throw NoSuchElementException()
            return item(index++)
        }
    }
}
