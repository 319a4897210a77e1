package com.lanvino.common.authentication.whispeak

import android.content.Context
import com.lanvino.common.util.Log

/**
 * Voice biometrics (Whispeak): enrols the user's voice as a speaker, then authenticates by voice.
 * The Whispeak service is not part of this build (it has no service address), so enrolment and
 * authentication do not succeed: no speaker is enrolled and no authentication passes.
 */
class WhispeakAuthentication(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The enrolled speaker's id; empty when no speaker has been enrolled. */
    fun getSpeaker(): String = preferences.getString(KEY_SPEAKER, "") ?: ""

    /** Starts the enrolment of the user's voice in the given language. */
    fun createEnrollment(language: String) {
        Log.w(TAG, "createEnrollment($language): the Whispeak service is not available; nothing enrolled")
    }

    /** Authenticates the enrolled speaker by voice. */
    fun performAuthentication() {
        Log.w(TAG, "performAuthentication: the Whispeak service is not available; not authenticated")
    }

    private companion object {
        const val TAG = "WhispeakAuthentication"
        const val PREFERENCES_NAME = "whispeak"
        const val KEY_SPEAKER = "speaker"
    }
}
