package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.CrashInDebug

internal const val TAG = "XmppBuddies"

// Maps the SDK's canned presence status codes to UI presence states
internal fun getXmppUIPresenceStatusFromSDKCannedStatus(settings: ISettingsReader<ESetting>, status: Int): EPresenceStatus {
    return when(status) {
        0,
        1 -> EPresenceStatus.getBrandedOnlineStatus(settings)

        2,
        3 -> EPresenceStatus.Away
        4 -> EPresenceStatus.Busy
        5 -> EPresenceStatus.OutToLunch
        6 -> EPresenceStatus.OnVacation
        7 -> EPresenceStatus.OnHoliday
        9 -> EPresenceStatus.OnThePhone
        8,
        15 -> EPresenceStatus.Other
        12 -> EPresenceStatus.AppearOffline
        10 -> EPresenceStatus.DoNotDisturb
        14 -> EPresenceStatus.Offline
        11 -> EPresenceStatus.Busy

        else -> {
            CrashInDebug.with(TAG, "Unknown status: $status")
            EPresenceStatus.Unknown
        }
    }
}

// Maps a native presence code plus user activity types to a UI presence state
internal fun getXmppUIPresenceStatusFromJni(settings: ISettingsReader<ESetting>, code: Int, activityType: Int, activityExtendedType: Int): EPresenceStatus {
    with( code ) {

        if (this == 0)
            return EPresenceStatus.getBrandedOnlineStatus(settings)
        if (this == 9)
            return EPresenceStatus.Unknown
        if (this == 2)
            return EPresenceStatus.Away
        // Code 3 is refined by the activity pair; only the listed exact pairs give a specific
        // state, and any other pair falls back to DoNotDisturb.
        if (this == 3)
            if (activityType == 11 && activityExtendedType == 40)
                return EPresenceStatus.Busy
            else if (activityType == 8 && activityExtendedType == 37)
                return EPresenceStatus.OnThePhone
            else if (activityType == 2 && activityExtendedType == 25)
                return EPresenceStatus.OutToLunch
            else if (activityType == 6 && activityExtendedType == 38)
                return EPresenceStatus.OnVacation
            else if (activityType == 6 && activityExtendedType == 48)
                return EPresenceStatus.OnHoliday
            else
                return EPresenceStatus.DoNotDisturb
        if (this == 4)
            return EPresenceStatus.AppearOffline
        if (this == 5)
            return EPresenceStatus.Offline


        CrashInDebug.with(TAG, "Unknown code: $this")
        return EPresenceStatus.Unknown
    }
}

/**
 * A higher value is meant to win when several resources' presences are combined: AppearOffline
 * 1000 beats DoNotDisturb 900, which beats OnThePhone 700. Busy at 300 outranks Available at 100.
 * Offline at -100 loses even to unlisted states, which score 0.
 */
internal fun getAggregationPriority(presence: EPresenceStatus): Int {
    return when(presence) {
        EPresenceStatus.Available,
        EPresenceStatus.Connected -> 100
        EPresenceStatus.Away,
        EPresenceStatus.Idle,
        EPresenceStatus.OutToLunch -> 50
        EPresenceStatus.BeRightBack,
        EPresenceStatus.OnVacation,
        EPresenceStatus.Busy -> 300
        EPresenceStatus.Offline -> -100
        EPresenceStatus.OnThePhone -> 700
        EPresenceStatus.DoNotDisturb -> 900
        EPresenceStatus.AppearOffline -> 1000
        else -> 0
    }
}
