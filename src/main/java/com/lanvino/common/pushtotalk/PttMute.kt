package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import org.threeten.bp.Duration
import java.util.concurrent.TimeUnit

/**
 * Muting of incoming push-to-talk: for a while (it unmutes by itself when the time is up) or until
 * the user turns it back on. Allowed only when provisioning allows it.
 */
class PttMute(private val settings: Settings) {

    private val mutedSubject = BehaviorSubject.createDefault(false)
    private var unmuteTimer: Disposable? = null

    /** Whether the user may mute push-to-talk. */
    val isAllowed: Boolean
        get() = settings.getBool(ESetting.PttMuteAllowed)

    val isMuted: Boolean
        get() = mutedSubject.value == true

    /** The muted state now, then each change. */
    val isMutedObservable: Observable<Boolean>
        get() = mutedSubject.distinctUntilChanged()

    /** Mutes for the given time, or until [unmute] when no time is given. */
    @Synchronized
    fun mute(duration: Duration?) {
        Log.d(TAG, "Muting for ${duration ?: "until turned back on"}")
        unmuteTimer?.dispose()
        unmuteTimer = duration?.let {
            Observable.timer(it.toMillis(), TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe { unmute() }
        }
        mutedSubject.onNext(true)
    }

    @Synchronized
    fun unmute() {
        Log.d(TAG, "Unmuting")
        unmuteTimer?.dispose()
        unmuteTimer = null
        mutedSubject.onNext(false)
    }

    private companion object {
        const val TAG = "PttMute"
    }
}
