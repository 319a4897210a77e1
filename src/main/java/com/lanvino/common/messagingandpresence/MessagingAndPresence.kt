/*
 * Exposes the messaging feature switches in two forms: reactive streams of the FeatureImps and
 * ImPresence settings, and synchronous checks that read settings at call time. The IM checks
 * require both settings to be true.
 */
package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingRxObservable

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

/** Composite feature for messaging.
 *
 * Combines the dependent settings ESetting.FeatureImps and ESetting.ImPresence
 * into one operational class, so they can be treated as a single enabled state.
 */
class MessagingAndPresence(private val settings: Settings) {
    private val featureImpsRx = BoolSettingRxObservable(settings, ESetting.FeatureImps)
    private val imPresenceRx = BoolSettingRxObservable(settings, ESetting.ImPresence)

    fun getFeatureImpsObservable(): Observable<Boolean> {
        return featureImpsRx.observable
    }

    fun getImPresenceObservable(): Observable<Boolean> {
        return imPresenceRx.observable
    }

    /**
     * combineLatest emits nothing until both settings have emitted once. After that, each change
     * recomputes the AND, for example (true, false) gives false, and the mapping runs on the
     * computation scheduler.
     */
    fun isEnabledObservable(): Observable<Boolean> {
        return Observables.combineLatest(
            getFeatureImpsObservable(),
            getImPresenceObservable()
        )
            .observeOn(Schedulers.computation())
            .map { (featureImps, imPresence) ->
                featureImps && imPresence
            }
    }

    /**
     * The global SMS over SIP check requires both FeatureSms and Sms to be true.
     */
    fun isSmsOverSipEnabled(): Boolean {
        return settings.getBool(ESetting.FeatureSms) && settings.getBool(ESetting.Sms)
    }

    fun isIMEnabled(): Boolean {
        return settings.getBool(ESetting.FeatureImps) && settings.getBool(ESetting.ImPresence)
    }

}
