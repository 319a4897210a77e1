/*
 * Lists each presence state the app can show, pairing it with an icon drawable and a label string
 * resource. Several states share an icon: Away, OutToLunch, BeRightBack and Idle all use the away
 * icon, so only the label tells them apart. getString resolves the label through a Context. The
 * companion decides which of two states stands for being online, based on a setting.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * Presence status. Some of the fields are internal only and do not represent protocol field.
 * The field names correspond to names of pr_status_ string displayed on UI.
 */
enum class EPresenceStatus(val iconResourceId: Int, val stringResource: Int) {
    Available(R.drawable.ic_presence_available, R.string.pr_status_available),
    Away(R.drawable.ic_presence_away, R.string.pr_status_away),
    Busy(R.drawable.ic_presence_busy, R.string.pr_status_busy),
    DoNotDisturb(R.drawable.ic_presence_disturb, R.string.pr_status_do_not_disturb),
    OnThePhone(R.drawable.ic_presence_on_phone, R.string.pr_status_on_the_phone),
    AppearOffline(R.drawable.ic_presence_offline, R.string.pr_status_appear_offline),
    Offline(R.drawable.ic_presence_offline, R.string.pr_status_offline),
    /**
     * Unknown uses a transparent drawable, so no visible icon is drawn for it.
     */
    Unknown(R.drawable.transparent, R.string.pr_status_unknown),
    Connected(R.drawable.ic_presence_available, R.string.pr_status_connected),
    OutToLunch(R.drawable.ic_presence_away, R.string.pr_status_out_to_lunch),
    BeRightBack(R.drawable.ic_presence_away, R.string.pr_status_be_right_back),
    OnVacation(R.drawable.ic_presence_busy, R.string.pr_status_on_vacation),
    OnHoliday(R.drawable.ic_presence_busy, R.string.pr_status_on_holiday),
    Idle(R.drawable.ic_presence_away, R.string.pr_status_idle),
    Blocked(R.drawable.ic_presence_offline, R.string.pr_status_blocked),
    Other(R.drawable.ic_presence_offline, R.string.pr_status_unknown),
    PendingAuthorization(R.drawable.ic_presence_watch, R.string.pr_status_pendingauth);

    fun getString(context: Context) = context.getString(stringResource)

    companion object {
        // Returns Connected when the FeatureGenband flag reads true and Available otherwise.
        // mapPresenceStatus uses this to turn code 1000 into a status.
        fun getBrandedOnlineStatus(settingsReader: ISettingsReader<ESetting>): EPresenceStatus {
            return if (settingsReader.getBool(ESetting.FeatureGenband)) {
                Connected
            } else {
                Available
            }
        }
    }
}
