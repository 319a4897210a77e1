package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.contacts.NameFormatterHolder
import com.lanvino.common.controller.settings.core.Settings

/** The LDAP contact name formatter for the current sort order. */
class LdapContactNameFormatterHolder(settings: Settings) :
    NameFormatterHolder<LdapContactNameFormatter>(settings, ::LdapContactNameFormatter)
