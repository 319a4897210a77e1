/*
 * Handles the SDK's report that an XMPP account was created. It looks up the app's own account by
 * identifier. When the account is found, it logs the event and hands both account objects first to
 * the sample-dependent handler, then to file upload. An unknown identifier goes to CrashInDebug,
 * and neither handler runs.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppAccount

private const val TAG = "XmppSdkAccountHasBeenCreated"

fun xmppSdkAccountHasBeenCreated(accounts : IAccounts,
                                 accountIdentifier : String,
                                 sdkAccount : XmppAccount,
                                 sampleDependant : XmppSdkAccountSampleDependant,
                                 fileUpload : FileUpload) {
    val account = accounts.getAccount(accountIdentifier)
    // Both handlers need the app account, so a missing lookup stops here rather than passing null
    // on.
    if (account == null) CrashInDebug.with(TAG, "No account for $accountIdentifier")
    else {
        Log.d(TAG, "SDK XMPP account for $accountIdentifier has been created.")
        sampleDependant.xmppSdkAccountHasBeenCreated(account, sdkAccount)
        fileUpload.xmppSdkAccountHasBeenCreated(account, sdkAccount)
    }
}
