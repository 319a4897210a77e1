/*
 * Adapts BriaGraph.getContactById into a (String) -> Contact? lookup function.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.Contact

internal class ContactByIdFinder(private val graph: BriaGraph) : (String) -> Contact? {
  override fun invoke(id: String) = graph.getContactById(id)
}
