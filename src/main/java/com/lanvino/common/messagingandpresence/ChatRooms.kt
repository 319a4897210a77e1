/*
 * Answers whether all three settings are true, either once when asked or as a stream that follows
 * them.
 */
package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingFlowable
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables

/**
 * Persistent chat rooms are on while messaging is on (FeatureImps, ImPresence) and the rooms
 * setting (PersistentChatRoomsEnabled) is set.
 */
class ChatRooms(private val settings: Settings) {

    /**
     * Reads the settings at each access, and the && chain stops at the first false one.
     */
    val isEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureImps) && settings.getBool(ESetting.ImPresence) &&
                settings.getBool(ESetting.PersistentChatRoomsEnabled)

    /**
     * combineLatest emits only after each flowable has given a value, and distinctUntilChanged
     * drops repeats. For example, (true, true, false) emits false; switching ImPresence off then
     * emits nothing new. Each read builds a new chain.
     */
    val areEnabledFlowable: Flowable<Boolean>
        get() = Flowables.combineLatest(
            BoolSettingFlowable(settings, ESetting.FeatureImps).flowable,
            BoolSettingFlowable(settings, ESetting.ImPresence).flowable,
            BoolSettingFlowable(settings, ESetting.PersistentChatRoomsEnabled).flowable
        ) { imps, presence, rooms -> imps && presence && rooms }.distinctUntilChanged()
}
