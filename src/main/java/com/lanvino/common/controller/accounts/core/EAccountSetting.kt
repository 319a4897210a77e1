package com.lanvino.common.controller.accounts.core

/** The account settings, written once in controller.settings. */
typealias EAccountSetting = com.lanvino.common.controller.settings.EAccountSetting
