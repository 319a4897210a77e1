/*
 * Wraps BriaGraph.findContactByNumber as a function from a number string to a nullable
 * FindContactResult.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.FindContactResult

internal class ContactByNumberFinder(private val graph: BriaGraph) :
    (String) -> FindContactResult? {
  override fun invoke(number: String) = graph.findContactByNumber(number)
}
