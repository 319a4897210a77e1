package com.lanvino.common.xmpp

import com.lanvino.common.controller.accounts.core.Account
import com.counterpath.sdk.XmppAccount

/** A part that sets itself up on each SDK XMPP account once that account has been created. */
interface XmppSdkAccountSampleDependant {
    fun xmppSdkAccountHasBeenCreated(account: Account, sdkAccount: XmppAccount)
}
