package com.lanvino.voip.ui.shared.callstats

import com.lanvino.common.controller.phone.CallQualityObservable
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/** Builds the statistics of the calls in progress, as text. */
class CallStatsPresenter : AbstractPresenter() {

    /** One block of lines per call (with the SIP stack's media statistics), then the call quality; a notice when there is no call. */
    fun getStatistics(): String {
        val calls = BriaGraph.phoneCtrl.callsApi.calls
        if (calls.isEmpty()) return getString(R.string.tCallStatisticsNoCalls)
        val text = StringBuilder()
        for (call in calls) {
            text.append(getString(R.string.tCallStatisticsCall, call.callId, call.remoteDisplayString)).append('\n')
                .append(getString(R.string.tCallStatisticsState, call.state.toString())).append('\n')
                .append(getString(R.string.tCallStatisticsDuration, call.callTimeStr)).append('\n')
                .append(getString(R.string.tCallStatisticsHold, call.isLocalHold.toString(), call.isRemoteHold.toString())).append('\n')
                .append(getString(R.string.tCallStatisticsMedia, call.isVideo.toString(), call.isAudioEncrypted.toString(),
                    call.audioMediaStatus.toString())).append('\n')
            call.callData.statistics?.let {
                text.append(getString(R.string.tCallStatisticsNetwork, it.audioCodec, it.packetLossPercent, it.jitterMs,
                    it.roundTripMs)).append('\n')
            }
            text.append('\n')
        }
        text.append(getString(R.string.tCallStatisticsQuality, CallQualityObservable.currentValue.toString()))
        return text.toString()
    }
}
