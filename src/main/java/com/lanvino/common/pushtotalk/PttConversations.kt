package com.lanvino.common.pushtotalk

import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The push-to-talk conversations (channel and one-to-one sessions).
 */
class PttConversations {

    /** A push-to-talk session; provisioned once a push-to-talk service has set it up. */
    class Session(val provisioned: Boolean)

    /** How the user engages push-to-talk: a tap on the screen or the Aina device's button. */
    enum class UserEngagementForm { SoftTap, AinaHardButton }

    private val sessionSubject = BehaviorSubject.createDefault(Session(false))

    /** The current session, replayed to each new subscriber. */
    val sessionObservable: Observable<Session> = sessionSubject

    /** The form the user is engaged with now, or null. */
    var userEngagementForm: UserEngagementForm? = null
        private set

    /** The user holds the hardware talk button. */
    fun handleHardButtonHold(form: UserEngagementForm) {
        Log.d(TAG, "engaged by $form")
        userEngagementForm = form
    }

    /** The user let go; only the form that engaged disengages. */
    fun handleUserDisengaged(form: UserEngagementForm) {
        if (userEngagementForm == form) {
            Log.d(TAG, "disengaged by $form")
            userEngagementForm = null
        }
    }

    /** The user dismissed the push-to-talk notification. */
    fun notificationDismissed() {
        Log.d(TAG, "PTT notification dismissed")
    }

    private companion object {
        const val TAG = "PttConversations"
    }
}
