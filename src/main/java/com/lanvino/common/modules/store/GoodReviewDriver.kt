package com.lanvino.common.modules.store

import android.content.Context
import com.lanvino.common.util.Log
import java.util.concurrent.TimeUnit

/**
 * Drives the request for a store review: counts the starts of the main screen, asks (the app
 * rater dialog) once the app has been used for a while, and remembers what the user chose there
 * (and when), so that the dialog is not brought up again against the user's choice.
 */
class GoodReviewDriver(context: Context) {

    /** The user's answers in the app rater dialog. */
    enum class UserAction {
        NotEnjoying,
        DoesNotWantToRate,
        Rated,
        WantsToBeReminded
    }

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The last answer given, or null if the user has not answered yet. */
    val lastUserAction: UserAction?
        get() = preferences.getString(KEY_LAST_ACTION, null)?.let { name ->
            UserAction.values().firstOrNull { it.name == name }
        }

    fun handleUserAction(action: UserAction) {
        Log.d(TAG, "handleUserAction: $action")
        preferences.edit()
            .putString(KEY_LAST_ACTION, action.name)
            .putLong(KEY_LAST_ACTION_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * Counts a start of the main screen and tells whether to ask for a review now: after
     * [MIN_STARTS] starts spread over [MIN_DAYS] days, unless the user answered; a user who asked
     * to be reminded is asked again [MIN_DAYS] days after answering.
     */
    fun onMainScreenStarted(now: Long = System.currentTimeMillis()): Boolean {
        val starts = preferences.getInt(KEY_STARTS, 0) + 1
        val firstStart = preferences.getLong(KEY_FIRST_START, now)
        preferences.edit().putInt(KEY_STARTS, starts).putLong(KEY_FIRST_START, firstStart).apply()
        val since = when (lastUserAction) {
            null -> firstStart
            UserAction.WantsToBeReminded -> preferences.getLong(KEY_LAST_ACTION_TIME, now)
            else -> return false
        }
        return starts >= MIN_STARTS && now - since >= TimeUnit.DAYS.toMillis(MIN_DAYS)
    }

    private companion object {
        const val TAG = "GoodReviewDriver"
        const val PREFERENCES_NAME = "good_review_driver"
        const val KEY_LAST_ACTION = "last_action"
        const val KEY_LAST_ACTION_TIME = "last_action_time"
        const val KEY_STARTS = "starts"
        const val KEY_FIRST_START = "first_start"
        const val MIN_STARTS = 10
        const val MIN_DAYS = 7L
    }
}
