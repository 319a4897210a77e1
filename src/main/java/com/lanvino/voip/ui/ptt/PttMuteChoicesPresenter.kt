package com.lanvino.voip.ui.ptt

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import org.threeten.bp.Duration

/** The mute choices of push-to-talk: 5, 10 or 15 minutes, or until the user turns it back on. */
class PttMuteChoicesPresenter : AbstractPresenter() {
    private val pttMute: PttMute get() = BriaGraph.pttMute

    fun mute5() = pttMute.mute(Duration.ofMinutes(5))

    fun mute10() = pttMute.mute(Duration.ofMinutes(10))

    fun mute15() = pttMute.mute(Duration.ofMinutes(15))

    fun muteUntilITurnBackOn() = pttMute.mute(null)
}
