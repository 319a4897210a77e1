/*
 * Adds DOM Element helpers that view its attribute map as Attr nodes.
 */
package com.lanvino.common.xml

import org.w3c.dom.Attr
import org.w3c.dom.Element

fun Element.hasAttributeWithValue(attributeValue: String): Boolean {
    // Matches on values only, ignoring attribute names; false when no attributes exist.
    return attributes().any { it.value == attributeValue }
}

fun Element.attributes(): Iterable<Attr> = attributes.asIterable().filterIsInstance<Attr>()
