package com.lanvino.common.modules.store

import android.content.Context
import com.lanvino.common.util.Log

/**
 * Drives the request for a store review: remembers what the user chose in the app rater dialog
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

    private companion object {
        const val TAG = "GoodReviewDriver"
        const val PREFERENCES_NAME = "good_review_driver"
        const val KEY_LAST_ACTION = "last_action"
        const val KEY_LAST_ACTION_TIME = "last_action_time"
    }
}
