/*
 * Exposes selected settings as RxJava Observables, all read from the one Settings instance passed
 * in. Each wrapper is built by a lazy delegate on its getter's first call and then reused. Boolean
 * settings go through BoolSettingRxObservable. The brand tint is read as a string through
 * StringSettingRxObservable, then mapped to a PackedColor.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring

import io.reactivex.Observable

class RxSettings(private val settings: Settings) {

    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first calls still create only one
     * wrapper.
     */
    private val mImPresence by lazy { BoolSettingRxObservable(settings, ESetting.ImPresence) }
    fun getImPresence(): Observable<Boolean> = mImPresence.observable

    private val mNotificationsEnabled by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsEnabled) }
    fun getNotificationsEnabled(): Observable<Boolean> = mNotificationsEnabled.observable

    private val mNotificationsMissedCallEnabled
            by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsMissedCallEnabled) }
    fun getNotificationsMissedCallEnabled(): Observable<Boolean> = mNotificationsMissedCallEnabled.observable

    private val mNotificationsVoicemailEnabled
            by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsVoicemailEnabled) }
    fun getNotificationsVoicemailEnabled(): Observable<Boolean> = mNotificationsVoicemailEnabled.observable

    private val mNotificationsBuddyRequestEnabled
            by lazy { BoolSettingRxObservable(settings, ESetting.NotificationsBuddyRequestEnabled) }
    fun getNotificationsBuddyRequestEnabled(): Observable<Boolean> = mNotificationsBuddyRequestEnabled.observable

    private val mSms by lazy { BoolSettingRxObservable(settings, ESetting.Sms) }
    fun getSms(): Observable<Boolean> = mSms.observable

    private val mColorBrandTint by lazy { StringSettingRxObservable(settings, ESetting.ColorBrandTint) }
    /**
     * Each call adds a fresh two-step map onto the shared string stream: Coloring.decodeColor
     * converts each emitted string, and the result is wrapped in PackedColor.
     */
    fun getColorBrandTint(): Observable<PackedColor> = mColorBrandTint.observable
            .map { Coloring.decodeColor(it) }
            .map { PackedColor(it) }

}
