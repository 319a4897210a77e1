package com.lanvino.common.controller.accounts.core.types

/** The account type, written once in controller.settings.branding. */
typealias EAccountType = com.lanvino.common.controller.settings.branding.EAccountType
