package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.modules.BriaGraph

/** Call screen checks that read the provisioned settings. */
object AbstractCallPresenterHelper {

    /** Pause characters that separate the number of a dial string from the DTMF digits after it. */
    private val DTMF_SEPARATORS = charArrayOf(',', ';')

    /**
     * Whether the call goes to the number of a custom quick start item whose code carries DTMF
     * digits after that number (after a ',' or ';' pause), so the call screen offers the keypad.
     */
    @JvmStatic
    fun isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo: CallInfo): Boolean {
        val items = BriaGraph.settings.getList(ESetting.CustomQuickStartMenuItems, CustomQuickStartMenuItem::class.java)
            ?: return false
        val remoteUser = callInfo.remoteUser ?: return false
        return items.any { item ->
            val code = item.code ?: return@any false
            val separator = code.indexOfAny(DTMF_SEPARATORS)
            separator > 0 && separator < code.length - 1 && code.substring(0, separator) == remoteUser
        }
    }
}
