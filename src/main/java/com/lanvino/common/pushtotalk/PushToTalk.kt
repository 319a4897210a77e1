package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingRxObservable
import io.reactivex.Observable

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
}
