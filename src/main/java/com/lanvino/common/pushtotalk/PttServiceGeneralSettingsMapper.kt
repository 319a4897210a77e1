/*
 * Converts a pair of a drop-non-SSRC-UDP flag and an SSRC value into PttService.GeneralSettings,
 * keeping the pair's order.
 */
package com.lanvino.common.pushtotalk

import io.reactivex.functions.Function
import kotlin.Pair

internal object PttServiceGeneralSettingsMapper : Function<Pair<Boolean, Int>, PttService.GeneralSettings> {
    override fun apply(t: Pair<Boolean, Int>): PttService.GeneralSettings {
        val (dropNonSsrcUdpPackets, ssrcValue) = t

        return PttService.GeneralSettings(dropNonSsrcUdpPackets, ssrcValue)
    }
}
