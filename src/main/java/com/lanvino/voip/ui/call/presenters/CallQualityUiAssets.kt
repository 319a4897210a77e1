/*
 * Maps each call quality level to its drawable, color and label resource ids, kept in one fixed
 * map inside the companion. findAssets looks a level up there; for a level missing from the map,
 * it reports through CrashInDebug and falls back to the Unknown entry.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.phone.CallQuality
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

class CallQualityUiAssets(
    val drawable: Int,
    val color: Int,
    val label: Int,
) {
    companion object {
        private const val LOG_TAG = "CallQualityUiAssets"

        /**
         * Built once with the companion object, with one entry each for Unknown, Good, Fair and
         * Poor.
         */
        private val map: Map<CallQuality, CallQualityUiAssets> = mapOf(
            CallQuality.Unknown to CallQualityUiAssets(
                R.drawable.ic_connectionhealth_unknown, R.color.call_quality_unknown, R.string.tCallQualityUnknown
            ),

            CallQuality.Good to CallQualityUiAssets(
                R.drawable.ic_connectionhealth_good, R.color.call_quality_good, R.string.tCallQualityGood
            ),

            CallQuality.Fair to CallQualityUiAssets(
                R.drawable.ic_connectionhealth_fair, R.color.call_quality_fair, R.string.tCallQualityFair
            ),

            CallQuality.Poor to CallQualityUiAssets(
                R.drawable.ic_connectionhealth_poor, R.color.call_quality_poor, R.string.tCallQualityPoor
            )
        )

        @JvmStatic
        fun findAssets(callQuality: CallQuality): CallQualityUiAssets {
            val uiAssets = map[callQuality]
            return if (uiAssets != null) {
                uiAssets
            } else {
                CrashInDebug.with(LOG_TAG, "Unknown callQuality value: $callQuality")
                // getValue cannot throw here because Unknown is always in the map.
                map.getValue(CallQuality.Unknown)
            }
        }
    }
}
