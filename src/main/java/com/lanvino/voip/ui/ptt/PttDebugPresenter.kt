package com.lanvino.voip.ui.ptt

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Push-to-talk debugging text: what the Aina device and the push-to-talk service last reported. */
class PttDebugPresenter : AbstractPresenter() {
    private val debugInfosSubject = BehaviorSubject.create<String>()

    val debugInfos: Observable<String> get() = debugInfosSubject

    /** Reads what the push-to-talk parts report now and pushes it to [debugInfos]. */
    fun queryEndpoints() {
        val pttDebug = BriaGraph.pttDebug
        val status = BriaGraph.pttService.serviceStatusFlowable.blockingFirst().status
        debugInfosSubject.onNext(
            "Service: $status\n" +
                "Aina driver: ${pttDebug.ainaDriver}\n" +
                "Aina state: ${pttDebug.ainaState}\n" +
                "Aina buttons: ${pttDebug.ainaButtons.joinToString()}"
        )
    }
}
