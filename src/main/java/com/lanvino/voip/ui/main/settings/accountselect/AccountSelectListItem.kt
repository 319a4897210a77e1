package com.lanvino.voip.ui.main.settings.accountselect

import com.lanvino.common.controller.accounts.core.Account

/**
 * One row of the account chooser: the account, whether it is the initially selected one, and
 * whether its registration state badge is shown.
 */
data class AccountSelectListItem(
    val account: Account,
    val selected: Boolean,
    val showBadgeInfo: Boolean
)
