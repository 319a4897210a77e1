/*
 * Runnable, queued on the buddies executor, that applies one roster update event for an account to
 * mXmppBuddyMap and the local database. It handles the added items first, then, on a full update,
 * prunes memory and database against the added list. Removed and updated items come next, and one
 * RosterUpdatedNotification ends the run. New buddies are announced through XmppBuddyObservables
 * only for incremental updates. vCards are fetched for buddies with a subscription other than None
 * whose vCard is missing or older than a day. Nothing is done when the account is unknown.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.buddy.XmppBuddyObservables
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppSubscriptionState
import com.counterpath.sdk.pb.Xmpproster

class XmppRosterUpdateTask(private val observer: XmppRosterEventObserver,
                           private val accountIdentifier: String,
                           private val evt: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent,
                           private val sdk: XmppSdk): Runnable {

    override fun run() {
        Log.d(TAG, "onXmppRosterUpdateEvent - $accountIdentifier, full update: ${evt.fullUpdate}, added: ${evt.addedCount}, removed: ${evt.removedCount}, updated: ${evt.updatedCount}")

        val account: Account? = observer.buddies.accounts.getAccount(accountIdentifier)?.also{ account ->
            val addedCount: Int = evt.addedCount
            for (i in 0 until addedCount) {
                val item: Xmpproster.RosterItem =  evt.getAdded(i).item

                val jid = BareJid.from(item.address)
                if (jid == null) {
                    CrashInDebug.with(TAG, "Could not create bare jid: " + item.address)
                    continue
                }
                val instance = XmppChatParticipantKey(account.identifier, jid)
                // An existing holder is reused and keeps its vCard refresh time; otherwise a new
                // holder is inserted.
                val holder = observer.buddies.mXmppBuddyMap.get(instance) ?: XmppBuddies.BuddyHolder(XmppBuddy(instance)).apply {
                    observer.buddies.mXmppBuddyMap.put(xmppBuddy.getKey(), this)
                }

                val xmppBuddy = holder.xmppBuddy.apply {
                    subscription = XmppSubscriptionState.fromSdkValue(item.subscription)
                    imAddress = jid.rawValue
                    displayName = item.displayName
                    // Presence is reset to Offline for every added item, including buddies already
                    // known; presence events set it again.
                    presence = BuddyPresence(EPresenceStatus.Offline, "")
                }

                if(xmppBuddy.subscription != XmppSubscriptionState.None && holder.shouldUpdateVCard) {
                    this.sdk.getXmppVCard()?.let {
                        Log.d(TAG, "Fetching VCard for ${jid.rawValue}")
                        it.fetchVCard(jid.rawValue)
                    }
                }

                // The full-update path treats the added list as the complete roster (see the
                // pruning below). Per-buddy announcements are skipped there, and the final
                // notification covers them.
                if(!evt.fullUpdate) {
                    XmppBuddyObservables.notifyNewBuddy(xmppBuddy)

                }
                Log.inDebug(TAG, "onXmppRosterUpdateEvent - added $jid, subscription: ${xmppBuddy.subscription}")
            }

            // Keys missing from the added list are dropped from memory for this account. The
            // database prune is queued on the executor running this task, so it runs after this
            // task ends and sees the map after the removals and updates as well.
            if(evt.fullUpdate) {
                evt.addedList.map{ BareJid.from(it.item.address)}.filterNotNull().let { jids ->
                    jids.map{ XmppChatParticipantKey(account.identifier, it) }.let {
                            observer.buddies.pruneInMemoryMap(account, it)
                    }
                    observer.buddies.pruneLocalXmppDb(account)
                }
            }

            val removedCount: Int = evt.removedCount
            for (i in 0 until removedCount) {
                val item = evt.getRemoved(i)
                // As with the added and updated lists, a removed address that cannot be parsed
                // is skipped.
                val jid = BareJid.from(item.address)
                if (jid == null) {
                    CrashInDebug.with(TAG, "Could not create bare jid: " + item.address)
                    continue
                }
                Log.inDebug(TAG, "onXmppRosterUpdateEvent - removing $jid")

                val instance = XmppChatParticipantKey(account.identifier, jid)
                // A removal for a JID not in the map still deletes its database row, here on the
                // executor like other repository calls.
                observer.buddies.mXmppBuddyMap.remove(instance) ?: Log.e(TAG, "onXmppRosterUpdateEvent - unexpected case, $instance NOT in buddy list, could be a local delete")
                observer.buddies.mXmppBuddyRepository.deleteBuddy(instance)
            }

            val updatedCount: Int = evt.updatedCount
            for (i in 0 until updatedCount) {
                val item: Xmpproster.RosterItem = evt.getUpdated(i).item

                // Updated items change only buddies already in the map; unknown JIDs and empty
                // addresses are skipped.
                if(!item.address.isNullOrEmpty()) {
                    val jid = BareJid.from(item.address)
                    if (jid == null) {
                        CrashInDebug.with(TAG, "Could not create bare jid: " + item.address)
                        continue
                    }
                    val newSubscriptionState = XmppSubscriptionState.fromSdkValue(item.subscription)
                    XmppChatParticipantKey(account.identifier, jid).let {
                        observer.buddies.mXmppBuddyMap.get(it)?.also { holder ->
                            holder.xmppBuddy.subscription = newSubscriptionState
                            holder.xmppBuddy.displayName = item.displayName
                            // When the user is no longer subscribed to the buddy, presence resets
                            // to Offline; otherwise the last presence stays.
                            if(!holder.xmppBuddy.userIsSubscribedToThisBuddy()){
                                holder.xmppBuddy.presence = BuddyPresence(EPresenceStatus.Offline, "")
                            }
                            if(newSubscriptionState != XmppSubscriptionState.None && holder.shouldUpdateVCard) {
                                this.sdk.getXmppVCard()?.let {
                                    Log.d(TAG, "Fetching VCard for ${jid.rawValue}")
                                    it.fetchVCard(jid.rawValue)
                                }
                            }
                        }
                    }
                    Log.inDebug(TAG, "onXmppRosterUpdateEvent - updated $jid, subsription: $newSubscriptionState")
                }
            }

            // One notification for the whole event, sent after all three lists are applied.
            observer.buddies.mObservable.notifyObservers(RosterUpdatedNotification)

        } ?: run {
            Log.w(TAG, "Account not found: $accountIdentifier")
            return
        }
    }
}
