/*
 * Adapts the graph's contact lookup into a plain function from a number to an optional match.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.modules.BriaGraph

class ConvScreenFindContactByNumber(
        private val graph: BriaGraph
) : (String) -> FindContactResult? {
    override fun invoke(number: String): FindContactResult? = graph.findContactByNumber(number)
}
