package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab
import java.io.Serializable

/**
 * One tab of the contact root screen: which tab, whether it is shown, and the search text last
 * typed while it was active.
 */
class ContactTabItem(
    val type: Tab,
    var visibility: Boolean,
    var lastSearchString: String = ""
) : Serializable
