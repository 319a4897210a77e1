package com.lanvino.voip.ui.ptt

import android.media.AudioManager
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.getPttContactData
import com.lanvino.common.rx.Optional
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import io.reactivex.Flowable
import io.reactivex.Observable
import kotlin.math.roundToInt

/** The push-to-talk call screen's presenter: the session, mute, call head and volume. */
class PttCallPresenter : AbstractPresenter() {
    val pttConversations: PttConversations get() = BriaGraph.pttConversations

    val pttMute: PttMute get() = BriaGraph.pttMute

    val pttCallHead: PttCallHead get() = BriaGraph.pttCallHead

    val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies

    val isMuteAllowed: Boolean get() = pttMute.isAllowed

    /** The minimize (call head) button shows while call heads are allowed. */
    val callHeadsButtonVisible: Flowable<Boolean> get() = BriaGraph.pushToTalk.pttCallHeadsAllowedFlowable

    /** The peer's SIP URI, for a regular call with it; empty when the session has none. */
    val sipUriForTwoWayCall: Observable<Optional<String>>
        get() = pttConversations.sessionObservable.map { session ->
            Optional(getPttContactData(session, xmppBuddies) { BriaGraph.findContactByNumber(it) }.sipUri)
        }

    private val audioManager: AudioManager get() = BriaGraph.systemServices.audioManager

    /** The push-to-talk volume, from 0 to 1, as the slider shows it. */
    val volumeZeroToOneForSlider: Float
        get() = audioManager.getStreamVolume(STREAM).toFloat() / audioManager.getStreamMaxVolume(STREAM)

    fun volumeAdjustedBySlider(volumeZeroToOne: Float) {
        audioManager.setStreamVolume(STREAM, (volumeZeroToOne * audioManager.getStreamMaxVolume(STREAM)).roundToInt(), 0)
    }

    /** The screen shows the session, so its notification goes. */
    fun onStart() {
        BriaGraph.notificationPtt.dismissNotification()
    }

    private companion object {
        const val STREAM = AudioManager.STREAM_VOICE_CALL
    }
}
