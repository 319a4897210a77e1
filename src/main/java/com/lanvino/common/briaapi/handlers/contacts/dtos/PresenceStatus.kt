package com.lanvino.common.briaapi.handlers.contacts.dtos

/**
 * Presence states of the Web API, named as they appear in its XML.
 */
@Suppress("EnumEntryName")
enum class PresenceStatus {
    available,
    away,
    busy,
    doNotDisturb,
    idle,
    offline,
    onThePhone
}
