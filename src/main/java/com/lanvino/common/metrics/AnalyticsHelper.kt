package com.lanvino.common.metrics

import com.lanvino.common.analytics.Analytics

/**
 * Turns the UI interactions that [UiInteractions] sees into analytics events.
 */
object AnalyticsHelper {

    /**
     * Logs a click or long click on a screen. The clicked item's text names the target only when
     * the device's language is English, so that targets are comparable across devices; otherwise
     * the screen alone is logged.
     */
    fun logUiInteraction(longClick: Boolean, screen: String, inProperLocale: Boolean, text: String) {
        val type = if (longClick) "long_click" else "click"
        val target = if (inProperLocale) "$screen: $text" else screen
        Analytics.UiInteraction.logInteraction(type, target)
    }
}
