package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * The extensions a contact's presence can be watched on, one item each.
 */
class ContactPresenceSelectPresenter : AbstractPresenter() {

    class Item(val extension: String)

    fun getItems(extensions: List<String>): List<Item> = extensions.map { Item(it) }
}
