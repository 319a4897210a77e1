package com.lanvino.common.controller.presence

import android.content.Context

/**
 * Where the user's own presence is kept between runs: the status and note last chosen, which
 * [OwnPresenceManager] takes up at the next start.
 */
class OwnPresenceRepository(context: Context) {

    private val preferences = context.getSharedPreferences("own_presence", Context.MODE_PRIVATE)

    /** The presence saved last; null when none was saved. */
    fun load(): OwnPresence? {
        val status = preferences.getString(KEY_STATUS, null) ?: return null
        return EPresenceStatus.values().firstOrNull { it.name == status }?.let { OwnPresence(it, preferences.getString(KEY_NOTE, "")) }
    }

    fun save(presence: OwnPresence) {
        preferences.edit().putString(KEY_STATUS, presence.status.name).putString(KEY_NOTE, presence.realPresenceNote).apply()
    }

    private companion object {
        const val KEY_STATUS = "status"
        const val KEY_NOTE = "note"
    }
}
