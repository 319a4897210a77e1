/*
 * Receives roster events for all XMPP accounts and routes them into the XmppBuddies instance it
 * holds. Update and presence events become tasks on that instance's executor. A subscription
 * request is turned into a BuddyRequest immediately, on the calling thread. A full roster from the
 * proxy channel is handed to updateBuddyListForProxyChannel.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.counterpath.sdk.pb.Xmpproster

class XmppRosterEventObserver(val buddies: XmppBuddies): XmppRosterEventAggregator.IObserver {
    override fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk,  evt: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
        buddies.executor.execute( XmppRosterUpdateTask(this, accountIdentifier, evt, sdk) )
    }

    override fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) {
        buddies.executor.execute( XmppRosterPresenceTask(this, evt, accountIdentifier) )
    }

    override fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
        Log.d(TAG, "onXmppRosterSubscriptionRequestEvent " + evt.address)
        // Requests with an unparseable address are dropped before any account lookup.
        val item = BareJid.from(evt.address) ?: run {
            CrashInDebug.with(TAG, "Could not create bare jid from:" + evt.address)
            return
        }
        val address = item.rawValue

        val account: Account? = buddies.accounts.getAccount(accountIdentifier)?.also {
            val identifier = it.identifier
            val instance = XmppChatParticipantKey(identifier, item)
            val holder = buddies.mXmppBuddyMap.get(instance)
            // An unknown sender gets a buddy object that is not put into the map; it only supplies
            // the display name for the request.
            val xmppBuddy = holder?.xmppBuddy ?: XmppBuddy(instance).also {it.imAddress = address}
            if(xmppBuddy.presence == null) {
                xmppBuddy.presence = BuddyPresence(EPresenceStatus.Blocked, "")
            }

            val payload = BuddyRequest(
                        address,
                        xmppBuddy.displayName,
                        it,
                        BuddyRequest.EBuddyRequestType.Xmpp,
                        true)
            // The request is stored in buddyRequests, then observers get a
            // SubscriptionRequestNotification. An unknown account only triggers the CrashInDebug
            // report.
            buddies.buddyRequests.addNewBuddyRequest(payload, true)
            buddies.mObservable.notifyObservers(SubscriptionRequestNotification)

        } ?: run {
            CrashInDebug.with(TAG, "Account not found for: $accountIdentifier")
            return
        }
    }

    override fun onRosterStateFromProxyChannel(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>) {
        Log.d(TAG, "onRosterState")
        buddies.updateBuddyListForProxyChannel(accountIdentifier, sdk, rosterItems)

    }
 }
