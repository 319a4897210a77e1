package com.lanvino.common.pushtotalk

import android.content.Intent
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The push-to-talk conversations (channel and one-to-one sessions).
 */
class PttConversations {

    /**
     * The push-to-talk session: none, or some session (with a channel or one peer) that is either
     * tentative (asked for, not set up yet) or ongoing.
     */
    sealed class PttSession {

        /** No session. */
        object None : PttSession()

        sealed class Some(val sessionKind: SessionKind) : PttSession() {

            /** What the session is with. */
            sealed class SessionKind {
                class Channel(val channelId: String) : SessionKind()
                class OneToOne(val identity: PttIdentity) : SessionKind()
            }

            /** A session asked for, not set up yet. */
            class Tentative(sessionKind: SessionKind) : Some(sessionKind)

            /** A session set up: who holds the floor (direction) and in which state. */
            class Ongoing(sessionKind: SessionKind, val direction: Direction, val state: State) : Some(sessionKind) {

                sealed class Direction {
                    /** The local user holds the floor. */
                    object Outgoing : Direction()

                    /** The identified remote user holds the floor. */
                    class Incoming(val identity: PttIdentity) : Direction()
                }

                enum class State { Idle, Initiated, Active, Talking, Ending }
            }
        }

        /** Whether a session has been set up (is ongoing). */
        val provisioned: Boolean
            get() = this is Some.Ongoing

        /** Whether there is a session, tentative or ongoing. */
        val isPttSessionActive: Boolean
            get() = this is Some

        /** Whether the local user is talking now. */
        val isLocalUserTalking: Boolean
            get() = this is Some.Ongoing && direction == Some.Ongoing.Direction.Outgoing && state == Some.Ongoing.State.Talking

        /** The peer of the session: the talking remote user, or the one-to-one peer; else null. */
        val remoteIdentity: PttIdentity?
            get() = when (this) {
                is None -> null
                is Some -> (this as? Some.Ongoing)?.direction?.let { (it as? Some.Ongoing.Direction.Incoming)?.identity }
                    ?: (sessionKind as? Some.SessionKind.OneToOne)?.identity
            }
    }

    /** How the user engages push-to-talk: a tap on the screen or the Aina device's button. */
    enum class UserEngagementForm { SoftTap, AinaHardButton }

    private val sessionSubject = BehaviorSubject.createDefault<PttSession>(PttSession.None)

    /** The current session, replayed to each new subscriber. */
    val sessionObservable: Observable<PttSession> = sessionSubject

    /** The form the user is engaged with now, or null. */
    var userEngagementForm: UserEngagementForm? = null
        private set

    /** Observers told when the push-to-talk screen should close (the session ended). */
    interface ICloseDialogObserver {
        fun onCloseDialog()
    }

    val closeDialogObservable = SyncObservableDelegate<ICloseDialogObserver>()

    /** Opens the push-to-talk screen for a session with the channel. */
    fun openDialogForChannel(channel: PttChannel) {
        openDialogForChannelId(channel.name)
    }

    /** Opens the push-to-talk screen for a session with the channel of that id (its name). */
    fun openDialogForChannelId(channelId: String) {
        openDialog(PttSession.Some.SessionKind.Channel(channelId))
    }

    /** Opens the push-to-talk screen for a session with one peer. */
    fun openDialogForOneToOne(identity: PttIdentity) {
        openDialog(PttSession.Some.SessionKind.OneToOne(identity))
    }

    /**
     * The session asked for stays tentative until the user takes the floor; the push-to-talk
     * activity shows it.
     */
    private fun openDialog(kind: PttSession.Some.SessionKind) {
        Log.d(TAG, "Opening PTT screen.")
        sessionSubject.onNext(PttSession.Some.Tentative(kind))
        val application = BriaGraph.application
        val intent = Intent(application, ModuleClassFinder.getInstance().pttActivityClass)
        intent.putExtra("AVOID_WIZARD", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(intent)
    }

    /** The user holds the talk button on the screen. */
    fun handleUserEngaged(form: UserEngagementForm) {
        Log.d(TAG, "engaged by $form")
        userEngagementForm = form
        val session = sessionSubject.value
        if (session is PttSession.Some) {
            sessionSubject.onNext(PttSession.Some.Ongoing(session.sessionKind,
                PttSession.Some.Ongoing.Direction.Outgoing, PttSession.Some.Ongoing.State.Talking))
        }
    }

    /** The user holds the hardware talk button. */
    fun handleHardButtonHold(form: UserEngagementForm) = handleUserEngaged(form)

    /** The user let go; only the form that engaged disengages, and the floor is released. */
    fun handleUserDisengaged(form: UserEngagementForm) {
        if (userEngagementForm == form) {
            Log.d(TAG, "disengaged by $form")
            userEngagementForm = null
            val session = sessionSubject.value
            if (session is PttSession.Some.Ongoing && session.isLocalUserTalking) {
                sessionSubject.onNext(PttSession.Some.Ongoing(session.sessionKind,
                    PttSession.Some.Ongoing.Direction.Outgoing, PttSession.Some.Ongoing.State.Active))
            }
        }
    }

    /** Ends the session, if any, and closes the push-to-talk screen. */
    fun terminateSession() {
        Log.d(TAG, "Terminating PTT session.")
        userEngagementForm = null
        sessionSubject.onNext(PttSession.None)
        closeDialogObservable.notifyObservers { it.onCloseDialog() }
    }

    /** The user dismissed the push-to-talk notification. */
    fun notificationDismissed() {
        Log.d(TAG, "PTT notification dismissed")
        terminateSession()
    }

    private companion object {
        const val TAG = "PttConversations"
    }
}
