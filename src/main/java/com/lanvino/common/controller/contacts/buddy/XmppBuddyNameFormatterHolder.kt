package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.NameFormatterHolder
import com.lanvino.common.controller.settings.core.Settings

/** The XMPP buddy name formatter for the current sort order. */
class XmppBuddyNameFormatterHolder(settings: Settings) :
    NameFormatterHolder<XmppBuddyNameFormatter>(settings, ::XmppBuddyNameFormatter)
