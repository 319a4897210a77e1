package com.lanvino.common.analytics

import android.content.Context

/**
 * The application's own usage data, collected for the analytics report: here, the number of
 * application crashes.
 */
class CpAnalytics(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Counts one application crash (found at start for the previous session). */
    fun collectAnalyticsDataApplicationCrash() {
        preferences.edit().putInt(KEY_CRASHES, preferences.getInt(KEY_CRASHES, 0) + 1).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "cp_analytics"
        const val KEY_CRASHES = "application_crashes"
    }
}
