package com.lanvino.common.controller.phone

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.SipAddressUtils

/**
 * The call blocking list (ESetting.CallBlockingList): provisioned entries and the numbers the
 * user blocked.
 */
class CallBlockingHelper(private val settings: Settings) {

    private fun items(): List<CallBlockingItem> = settings.getList(ESetting.CallBlockingList, CallBlockingItem::class.java)

    /** The number is not blocked yet. */
    fun shouldAddCallBlockingItem(number: String): Boolean =
        items().none { SipAddressUtils.compare(it.number, number) }

    /** Blocks the number; false when the list is full. */
    fun addCallBlockingItem(item: CallBlockingItem): Boolean {
        val items = items()
        if (items.size >= MAX_BLOCKED_NUMBERS) return false
        settings.set(ESetting.CallBlockingList, items + item)
        return true
    }

    /** Unblocks the number (the user's entries; provisioned ones stay). */
    fun removeCallBlockingItem(number: String) {
        settings.set(ESetting.CallBlockingList, items().filterNot { !it.provisioned && SipAddressUtils.compare(it.number, number) })
    }

    private companion object {
        const val MAX_BLOCKED_NUMBERS = 100
    }
}
