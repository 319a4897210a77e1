/*
 * Watches every XMPP account through one XmppSdkAccountTracker and, the first time an account has
 * an SDK account, adds a handler to that SDK account's roster. Each handler forwards update,
 * presence and subscription request events to the observers of mObservable. Every event is tagged
 * with the account identifier and with an XmppSdk made once for that SDK account. Observers attach
 * through observable.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.pb.Xmpproster

/**
 * Gathers the roster events of all XMPP accounts' SDK rosters and hands them to its observers with
 * the identifier of the account they belong to. Events arrive on the SDK event thread.
 */
class XmppRosterEventAggregator(accounts: IAccounts) {

    /**
     * Each callback gets the account's identifier and its XmppSdk, so an observer can act on the
     * right roster without looking the account up.
     */
    interface IObserver {
        fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent)
        fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent)
        fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent)
        /** The roster as the JSON proxy channel reports it. */
        fun onRosterStateFromProxyChannel(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = mObservable

    private val tracker = XmppSdkAccountTracker(accounts) { account, sdkAccount ->
        val accountIdentifier = account.identifier
        // Made once per SDK account, so every event of that account carries the same XmppSdk
        // instance.
        val sdk = XmppSdk(sdkAccount)
        XmppRoster.get(sdkAccount).addHandler(object : XmppRosterHandler {
            override fun onXmppRosterUpdateEvent(roster: XmppRoster, evt: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) =
                mObservable.notifyObservers { it.onXmppRosterUpdateEvent(accountIdentifier, sdk, evt) }

            override fun onXmppRosterPresenceEvent(roster: XmppRoster, evt: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) =
                mObservable.notifyObservers { it.onXmppRosterPresenceEvent(accountIdentifier, sdk, evt) }

            override fun onXmppRosterSubscriptionRequestEvent(roster: XmppRoster, evt: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) =
                mObservable.notifyObservers { it.onXmppRosterSubscriptionRequestEvent(accountIdentifier, sdk, evt) }
        })
    }

    /**
     * Stops the tracker from seeing further accounts; handlers already added to rosters stay in
     * place.
     */
    fun shutdown() = tracker.shutdown()
}
