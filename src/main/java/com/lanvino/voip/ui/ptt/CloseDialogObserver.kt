package com.lanvino.voip.ui.ptt

import com.lanvino.common.pushtotalk.PttConversations

/** Closes the push-to-talk screen when the session ends. */
internal class CloseDialogObserver(private val screen: PttCallScreen) : PttConversations.ICloseDialogObserver {
    override fun onCloseDialog() {
        screen.finishActivity()
    }
}
