/*
 * Converts between integer presence codes and EPresenceStatus in both directions, and pulls a
 * tag's text out of a raw XML string by plain substring search. The two mappings are not inverse:
 * several statuses share one code, and anything unlisted falls back to Unknown or 1800.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

private const val TAG = "SipBuddyPresenceController"

/**
 * Code 1000 depends on settings and can give Connected or Available; 1400 and 1500 both give
 * DoNotDisturb, which maps back only to 1500.
 */
internal fun mapPresenceStatus(status: Int, settings: ISettingsReader<ESetting>): EPresenceStatus = when (status) {
    1000 -> EPresenceStatus.getBrandedOnlineStatus(settings)
    1100 -> EPresenceStatus.Busy
    1400, 1500 -> EPresenceStatus.DoNotDisturb
    1200 -> EPresenceStatus.Away
    1300 -> EPresenceStatus.OnThePhone
    1600 -> EPresenceStatus.Offline
    1800 -> EPresenceStatus.Unknown
    2000 -> EPresenceStatus.OutToLunch
    2100 -> EPresenceStatus.OnVacation
    else -> EPresenceStatus.Unknown
}

internal fun mapPresenceStatus(presenceStatus: EPresenceStatus): Int = when (presenceStatus) {
    EPresenceStatus.Connected, EPresenceStatus.Available -> 1000
    EPresenceStatus.Busy -> 1100
    EPresenceStatus.DoNotDisturb -> 1500
    EPresenceStatus.Away -> 1200
    EPresenceStatus.OutToLunch -> 2000
    EPresenceStatus.BeRightBack -> 1300
    EPresenceStatus.Offline, EPresenceStatus.AppearOffline -> 1600
    EPresenceStatus.OnVacation -> 2100
    EPresenceStatus.OnThePhone -> 1300
    EPresenceStatus.OnHoliday -> 1300
    else -> 1800
}

/**
 * Matches the exact text "<tag>" and then the first closing tag after it, so
 * findTagValueInXml("<a><b>x</b></a>", "b") returns "x". If either tag is missing, the result is
 * an empty string.
 */
internal fun findTagValueInXml(xml: String, tag: String): String {
    val openingTag = "<$tag>"
    val closingTag = "</$tag>"
    val tagBeginning = xml.indexOf(openingTag)
    if (tagBeginning != -1) {
        val tagEnd = xml.indexOf(closingTag, tagBeginning + openingTag.length)
        if (tagEnd != -1) {
            return xml.substring(tagBeginning + openingTag.length, tagEnd)
        }
    }
    return ""
}
