package com.lanvino.common.briaapi.handlers.contacts.dtos

/**
 * Which kind of account a buddy's presence comes from, named as in the Web API's XML.
 */
@Suppress("EnumEntryName")
enum class PresenceType {
    sip,
    xmpp
}
