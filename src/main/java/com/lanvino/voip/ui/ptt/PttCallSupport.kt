package com.lanvino.voip.ui.ptt

import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.modules.BriaGraph

/** The graph's string lookup as a plain function, for the connection status of the PTT screen. */
internal class PttConnectionStatusCallbacks(private val graph: BriaGraph) : (Int) -> String {
    override fun invoke(stringRes: Int): String = graph.getString(stringRes)
}

/** The graph's contact lookup by number as a plain function, for the images of the mic button. */
internal class MicButtonImageLookup(private val graph: BriaGraph) : (String) -> FindContactResult? {
    override fun invoke(number: String): FindContactResult? = graph.findContactByNumber(number)
}
