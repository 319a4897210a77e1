package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.contacts.NameFormatterHolder
import com.lanvino.common.controller.settings.core.Settings

/** The Genband friend name formatter for the current sort order. */
class GenbandNameFormatterHolder(settings: Settings) :
    NameFormatterHolder<GenbandNameFormatter>(settings, ::GenbandNameFormatter)
