package com.lanvino.common.xmpp

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.XmppVCard
import com.counterpath.sdk.handler.XmppVCardHandler
import com.counterpath.sdk.pb.Xmppvcard

/**
 * Gathers the vCard events of all XMPP accounts and hands them to its observers with the
 * identifier of the account they belong to. Events arrive on the SDK event thread.
 */
class XmppVCardEventAggregator(accounts: IAccounts) {

    interface IObserver {
        fun onVCardFetched(accountIdentifier: String, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = mObservable

    private val tracker = XmppSdkAccountTracker(accounts) { account, sdkAccount ->
        val accountIdentifier = account.identifier
        XmppVCard.get(sdkAccount).addHandler(object : XmppVCardHandler {
            override fun onVCardFetched(vCard: XmppVCard, evt: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) =
                mObservable.notifyObservers { it.onVCardFetched(accountIdentifier, evt) }
        })
    }

    fun shutdown() = tracker.shutdown()
}
