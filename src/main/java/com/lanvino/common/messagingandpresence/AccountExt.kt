package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.im.ImpsUtils

/** user@domain of the account, the domain without a port. */
fun Account.getUserAtDomain(): String =
    getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(getStr(EAccountSetting.Domain))

/** The same as [getUserAtDomain], as a property. */
val Account.userAtDomain: String
    @JvmName("userAtDomain") get() = getUserAtDomain()
