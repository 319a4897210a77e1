package com.lanvino.common.pushtotalk

import android.content.Intent
import com.counterpath.sdk.PushToTalkSession
import com.counterpath.sdk.pb.PushToTalk as SdkPtt
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * The push-to-talk conversations (channel and one-to-one sessions): the session of the service
 * that the push-to-talk screen shows, with the floor the user takes and lets go; sessions that
 * come in (declined while muted or busy), logged in the push-to-talk call log; the audio on the
 * chosen device.
 */
class PttConversations(
    private val pttService: PttService,
    private val pttMute: PttMute,
    private val pttAudioDevice: PttAudioDevice,
    private val phoneController: PhoneController,
    private val pttCallLog: PttCallLog,
    private val notificationPtt: NotificationPtt,
    private val pttCallHead: PttCallHead,
    private val identityOf: (SdkPtt.PttIdentity) -> PttIdentity
) : PttService.Listener {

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

    /** The service's session of the conversation, null without one. */
    private var sdkSession: PushToTalkSession? = null

    /** Routes the audio again when the user chooses another device during a session. */
    private val deviceChoiceDisposable = pttAudioDevice.deviceSelectedByUserChanged
        .subscribe { if (sdkSession != null) routeAudio() }

    init {
        pttService.listener = this
    }

    /**
     * The session asked for stays tentative until the service has set it up; the push-to-talk
     * activity shows it.
     */
    @Synchronized
    private fun openDialog(kind: PttSession.Some.SessionKind) {
        Log.d(TAG, "Opening PTT screen.")
        sdkSession?.let {
            sdkSession = null
            it.end()
        }
        sessionSubject.onNext(PttSession.Some.Tentative(kind))
        val application = BriaGraph.application
        val intent = Intent(application, ModuleClassFinder.getInstance().pttActivityClass)
        intent.putExtra("AVOID_WIZARD", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(intent)
        sdkSession = when (kind) {
            is PttSession.Some.SessionKind.Channel -> pttService.startSession(kind.channelId, null)
            is PttSession.Some.SessionKind.OneToOne -> pttService.startSession(null, kind.identity)
        }
    }

    /** The user holds the talk button on the screen: the floor is asked for. */
    @Synchronized
    fun handleUserEngaged(form: UserEngagementForm) {
        Log.d(TAG, "engaged by $form")
        userEngagementForm = form
        sdkSession?.requestFloor()
    }

    /** The user holds the hardware talk button. */
    fun handleHardButtonHold(form: UserEngagementForm) = handleUserEngaged(form)

    /** The user let go; only the form that engaged disengages, and the floor is released. */
    @Synchronized
    fun handleUserDisengaged(form: UserEngagementForm) {
        if (userEngagementForm == form) {
            Log.d(TAG, "disengaged by $form")
            userEngagementForm = null
            sdkSession?.releaseFloor()
        }
    }

    /** Ends the session, if any, and closes the push-to-talk screen. */
    @Synchronized
    fun terminateSession() {
        Log.d(TAG, "Terminating PTT session.")
        val session = sdkSession
        sdkSession = null
        session?.end()
        ended()
    }

    /** The user dismissed the push-to-talk notification. */
    fun notificationDismissed() {
        Log.d(TAG, "PTT notification dismissed")
        terminateSession()
    }

    /** A session that the far end opened: declined while muted or in another session, else shown. */
    @Synchronized
    override fun onIncomingSession(session: PushToTalkSession, channelId: String, caller: SdkPtt.PttIdentity) {
        val kind = PttSession.Some.SessionKind.Channel(channelId)
        if (pttMute.isMuted || sdkSession != null) {
            Log.i(TAG, "Declining the session in $channelId, muted: ${pttMute.isMuted}")
            log(kind, PttCallType.MISSED, identityOf(caller))
            session.end()
            return
        }
        sdkSession = session
        val tentative = PttSession.Some.Tentative(kind)
        sessionSubject.onNext(tentative)
        if (!pttCallHead.pttActivityVisible) notificationPtt.showNotification(tentative)
    }

    @Synchronized
    override fun onSessionStateChanged(session: PushToTalkSession, state: Int, talker: SdkPtt.PttIdentity?) {
        if (session !== sdkSession) return
        val kind = (sessionSubject.value as? PttSession.Some)?.sessionKind ?: return
        val next = when (state) {
            SdkPtt.SessionState_Ended -> {
                sdkSession = null
                ended()
                return
            }
            SdkPtt.SessionState_Talking -> if (talker != null) {
                val identity = identityOf(talker)
                log(kind, PttCallType.INCOMING, identity)
                PttSession.Some.Ongoing(kind, PttSession.Some.Ongoing.Direction.Incoming(identity), PttSession.Some.Ongoing.State.Talking)
            } else {
                log(kind, PttCallType.OUTGOING, null)
                PttSession.Some.Ongoing(kind, PttSession.Some.Ongoing.Direction.Outgoing, PttSession.Some.Ongoing.State.Talking)
            }
            else -> PttSession.Some.Ongoing(kind, PttSession.Some.Ongoing.Direction.Outgoing, PttSession.Some.Ongoing.State.values()[state])
        }
        sessionSubject.onNext(next)
        if (next.state == PttSession.Some.Ongoing.State.Active || next.state == PttSession.Some.Ongoing.State.Talking) routeAudio()
    }

    /** No session any more: the screen closes, the notification goes and the output goes back to the default. */
    private fun ended() {
        userEngagementForm = null
        phoneController.setOutputDevice(EPhoneAudioOutput.eDefault)
        sessionSubject.onNext(PttSession.None)
        notificationPtt.dismissNotification()
        AndroidSchedulers.mainThread().scheduleDirect { closeDialogObservable.notifyObservers { it.onCloseDialog() } }
    }

    private fun routeAudio() {
        phoneController.setOutputDevice(pttAudioDevice.resolvedAudioDevice)
    }

    /** A session (or a turn in one) in the push-to-talk call log; talker is who talked or called. */
    private fun log(kind: PttSession.Some.SessionKind, callType: PttCallType, talker: PttIdentity?) {
        val entry = when (kind) {
            is PttSession.Some.SessionKind.Channel ->
                Triple(PttSessionType.ONE_TO_MANY, kind.channelId, talker?.let { nameOf(it) } ?: "")
            is PttSession.Some.SessionKind.OneToOne ->
                Triple(PttSessionType.ONE_TO_ONE, (if (kind.identity.type == PttIdentity.Type.Sip) "sip:" else "") + kind.identity.username,
                    nameOf(kind.identity))
        }
        pttCallLog.add(entry.first, callType, entry.second, entry.third).subscribe({}, { Log.e(TAG, "Not logged", it) })
    }

    private fun nameOf(identity: PttIdentity) = identity.displayName.ifEmpty { identity.username }

    private companion object {
        const val TAG = "PttConversations"
    }
}
