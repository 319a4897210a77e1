package com.lanvino.voip.ui.main.contacts.tabscreen

/**
 * A contact tab whose list can be shown grouped or flat; the contact root screen's group switch
 * asks it and toggles it.
 */
interface INeedsGroupSwitcher {
    fun isGrouped(): Boolean
    fun toggle()
}
