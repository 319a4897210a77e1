/*
 * Runnable, queued on the buddies executor, that applies one roster presence event to the buddy it
 * names. A composite canned presence in the event wins. Otherwise presence is merged over all
 * resources of the roster item. In both cases AppearOffline is shown as Offline. Only buddies
 * already in mXmppBuddyMap are updated and notified; events for unknown JIDs change nothing.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid
import com.counterpath.sdk.pb.Xmpproster

class XmppRosterPresenceTask(private val observer: XmppRosterEventObserver,
                             private val evt: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent,
                             private val accountIdentifier: String ): Runnable {

    override fun run() {
        val rosterItem: Xmpproster.RosterItem = evt.rosterItem
        val item = BareJid.from(rosterItem.address) ?: run {
            CrashInDebug.with(TAG, "Failed to create BareJid: " + rosterItem.address)
            return
        }

        val combinedStatus: EPresenceStatus
        val combinedMsg: String

        val status = EPresenceStatus.Offline

        if (evt.hasCompositeCannedPresence()) {
            val compositeCannedPresence = evt.compositeCannedPresence
            val settings = observer.buddies.settings as ISettingsReader<ESetting>

            // The canned status goes through the SDK code table, for example code 1 gives the
            // branded online status and code 11 gives Busy.
            combinedStatus = getXmppUIPresenceStatusFromSDKCannedStatus(settings, compositeCannedPresence.status)
            combinedMsg = compositeCannedPresence.note
            Log.d(TAG, "onXmppRosterPresenceEvent - acc:" + accountIdentifier + " jid:" +item + " " + compositeCannedPresence.status + " " + combinedStatus + " " + combinedMsg)

        } else {
            Log.d(TAG, "jid: " + item + ", res: " + evt.resource + ", resCount: " + rosterItem.resourceCount)

            val settings = observer.buddies.settings as ISettingsReader<ESetting>
            // Per-resource path: the highest aggregation priority wins, so one resource Away and
            // one OnThePhone give OnThePhone.
            val combined = XmppBuddies.convertXmppRosterResourceItemsToPresence(settings, rosterItem.resourceList)
            combinedStatus = combined.first
            combinedMsg = combined.second
        }

        val adjustedStatus = if (combinedStatus == EPresenceStatus.AppearOffline) EPresenceStatus.Offline else combinedStatus

        val instance = XmppChatParticipantKey(accountIdentifier, item)
        // The lookup uses account plus bare JID, so the same contact under another account is
        // untouched.
        observer.buddies.mXmppBuddyMap.get(instance)?.let { holder ->
            holder.xmppBuddy.presence = BuddyPresence(adjustedStatus, combinedMsg)
            observer.buddies.mObservable.notifyObservers(PresenceChangedNotification(holder))
        }
    }
}
