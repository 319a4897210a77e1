// Stands in for the client of the Whispeak voice-biometrics service, an outside sign-in service
// that this build does not have: enrolment records a speaker on this device, so that the login
// screen can go on to authentication; no voice is recorded or checked, so no authentication
// passes.
package com.lanvino.common.authentication.whispeak

import android.content.Context
import com.lanvino.common.util.Log
import java.util.UUID

class WhispeakAuthentication(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The enrolled speaker's id; empty when no speaker has been enrolled. */
    fun getSpeaker(): String = preferences.getString(KEY_SPEAKER, "") ?: ""

    /** Enrols the user as a speaker of the given language. */
    fun createEnrollment(language: String) {
        preferences.edit().putString(KEY_SPEAKER, "$language-${UUID.randomUUID()}").apply()
    }

    /** Authenticates the enrolled speaker by voice: the stand-in checks no voice. */
    fun performAuthentication() {
        Log.d(TAG, "performAuthentication: no voice service, not authenticated")
    }

    private companion object {
        const val TAG = "WhispeakAuthentication"
        const val PREFERENCES_NAME = "whispeak"
        const val KEY_SPEAKER = "speaker"
    }
}
