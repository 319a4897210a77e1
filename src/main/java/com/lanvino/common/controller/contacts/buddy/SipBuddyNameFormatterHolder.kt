package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.NameFormatterHolder
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.settings.core.Settings

/** The SIP buddy name formatter for the current sort order. */
class SipBuddyNameFormatterHolder(settings: Settings) :
    NameFormatterHolder<SipBuddyNameFormatter>(settings, { arrangement, sortBy ->
        SipBuddyNameFormatter(ContactNameFormatter(arrangement, sortBy))
    })
