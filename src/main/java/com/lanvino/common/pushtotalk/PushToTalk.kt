package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingFlowable
import com.lanvino.common.util.rx.BoolSettingRxObservable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

/**
 * Push-to-talk as the settings configure it.
 */
class PushToTalk(private val settings: Settings) {

    /** Whether the client is a push-to-talk-only client (no calls, IM or contacts screens). */
    val pttOnly: Boolean
        get() = settings.getBool(ESetting.PushToTalkOnly)

    /** Whether push-to-talk is on: its value now, then each change. */
    fun isEnabledObservable(): Observable<Boolean> =
        BoolSettingRxObservable(settings, ESetting.FeaturePushToTalk).observable

    /** Whether push-to-talk is on. */
    val isEnabled: Boolean
        get() = settings.getBool(ESetting.FeaturePushToTalk)

    /** Whether one-to-one push-to-talk (with a single buddy) is on. */
    val isOneToOneEnabled: Boolean
        get() = isEnabled && settings.getBool(ESetting.PushToTalkOneToOneEnabled)

    /** [isOneToOneEnabled]: its value now, then each change. */
    val isOneToOneEnabledFlowable: Flowable<Boolean>
        get() = Observables.combineLatest(isEnabledObservable(),
            BoolSettingRxObservable(settings, ESetting.PushToTalkOneToOneEnabled).observable) { enabled, oneToOne -> enabled && oneToOne }
            .distinctUntilChanged()
            .toFlowable(BackpressureStrategy.LATEST)

    /** Whether push-to-talk channels are on: its value now, then each change. */
    val areChannelsEnabledObservable: Observable<Boolean>
        get() = BoolSettingRxObservable(settings, ESetting.PushToTalkChannelsEnabled).observable

    /** Whether the session may go on in a call head when its screen is left: now, then each change. */
    val pttCallHeadsAllowedFlowable: Flowable<Boolean>
        get() = BoolSettingFlowable(settings, ESetting.PttCallHeadsAllowed).flowable

    /** Whether the session may go on in a call head when its screen is left. */
    val canShowCallHeads: Boolean
        get() = settings.getBool(ESetting.PttCallHeadsAllowed)
}
