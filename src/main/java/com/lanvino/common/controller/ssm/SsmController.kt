package com.lanvino.common.controller.ssm

import android.content.Context

/**
 * Server side messages (announcements that the SSM server publishes to the app): remembers
 * whether the user has read the current announcement.
 */
class SsmController(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun setAnnouncementRead(read: Boolean) {
        preferences.edit().putBoolean(KEY_ANNOUNCEMENT_READ, read).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "ssm"
        const val KEY_ANNOUNCEMENT_READ = "announcement_read"
    }
}
