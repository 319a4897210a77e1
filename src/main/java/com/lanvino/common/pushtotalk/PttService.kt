package com.lanvino.common.pushtotalk

import androidx.annotation.StringRes
import com.lanvino.common.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/**
 * The push-to-talk service of the client: its status, which follows whether push-to-talk is on.
 */
class PttService(private val pushToTalk: PushToTalk) {

    enum class Status(@StringRes val stringRes: Int) {
        Disabled(R.string.tPttStatusDisabled),
        Connected(R.string.tPttStatusConnected)
    }

    class ServiceStatus(val status: Status)

    /** Settings of the media the service sends and receives. */
    class GeneralSettings(val dropNonSsrcUdpPackets: Boolean, val ssrcValue: Int)

    /** The status now, then each change. */
    val serviceStatusFlowable: Flowable<ServiceStatus>
        get() = pushToTalk.isEnabledObservable()
            .distinctUntilChanged()
            .map { enabled -> ServiceStatus(if (enabled) Status.Connected else Status.Disabled) }
            .toFlowable(BackpressureStrategy.LATEST)
}
