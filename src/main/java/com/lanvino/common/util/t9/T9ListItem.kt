package com.lanvino.common.util.t9

import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.ui.Avatar

/** A dialer search result: a name and a number, with the matched parts highlighted. */
data class T9ListItem(
    val nameForSorting: String,
    val displayName: CharSequence,
    val number: CharSequence,
    val labelForNumber: String,
    val avatar: Avatar,
    val presenceStatus: EPresenceStatus?
)
