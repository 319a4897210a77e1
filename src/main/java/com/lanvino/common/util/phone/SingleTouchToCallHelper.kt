package com.lanvino.common.util.phone

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/** Whether touching a number calls it at once instead of offering the phone actions. */
class SingleTouchToCallHelper(private val settings: ISettingsReader<ESetting>) {

    /** With single-touch calling on and an account to call from. */
    fun shouldCallOnSingleTouch(account: Account?): Boolean =
        account != null && settings.getBool(ESetting.SingleTouchtoCall)
}
