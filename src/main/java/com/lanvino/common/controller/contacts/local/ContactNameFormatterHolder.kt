package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.NameFormatterHolder
import com.lanvino.common.controller.settings.core.Settings

/** The local contact name formatter for the current sort order. */
class ContactNameFormatterHolder(settings: Settings) :
    NameFormatterHolder<ContactNameFormatter>(settings, ::ContactNameFormatter)
