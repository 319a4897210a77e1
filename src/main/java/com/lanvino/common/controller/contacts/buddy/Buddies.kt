/*
 * Merges the SIP and XMPP buddy lists. At construction it attaches one forwarding observer to each
 * list, and these forwarders relay list, removal and presence events to this class's own
 * observers, so callers watch a single source. Key lookups go to the list that matches the key's
 * type; a key string is matched by scanning both lists. shutdown detaches both forwarders.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

/**
 * The SIP and XMPP buddies together: lookup by key, and one observable for changes of either list.
 */
class Buddies(
    private val accounts: IAccounts,
    private val sipBuddies: SipBuddies,
    private val xmppBuddies: XmppBuddies
) {
    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyRemoved(buddy: Buddy)
        fun onBuddyPresenceChanged(buddy: Buddy)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver> get() = mObservable

    private val sipObserver = object : SipBuddies.IObserver {
        override fun onBuddyListUpdated() = mObservable.notifyObservers { it.onBuddyListUpdated() }
        override fun onBuddyPresenceChanged(sipBuddy: SipBuddy) = mObservable.notifyObservers { it.onBuddyPresenceChanged(sipBuddy) }
        override fun onBuddyRemoved(sipBuddy: SipBuddy) = mObservable.notifyObservers { it.onBuddyRemoved(sipBuddy) }
    }

    private val xmppObserver = object : XmppBuddies.IObserver {
        override fun onBuddyListUpdated() = mObservable.notifyObservers { it.onBuddyListUpdated() }
        override fun onBuddyRemoved(buddy: XmppBuddy) = mObservable.notifyObservers { it.onBuddyRemoved(buddy) }
        override fun onBuddyPresenceChanged(buddy: XmppBuddy) = mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
    }

    init {
        sipBuddies.getObservable().attachWeakObserver(sipObserver)
        xmppBuddies.getObservable().attachWeakObserver(xmppObserver)
    }

    /**
     * XMPP buddies come before SIP buddies, and the combined list is rebuilt on every read, so
     * each call to the string lookup builds it again.
     */
    val allBuddies: List<Buddy>
        get() = xmppBuddies.allBuddies + sipBuddies.getAllBuddies()

    /**
     * The when has no else branch, so it compiles only while these two are the sole
     * ChatParticipantKey subtypes; a new key type needs its own branch here.
     */
    fun getBuddyByNewKey(key: ChatParticipantKey): Buddy? = when (key) {
        is XmppChatParticipantKey -> xmppBuddies.getBuddy(key)
        is SipChatParticipantKey -> sipBuddies.getBuddy(key)
    }

    /** By the buddy key string (see BuddyKeyUtils); null for an empty or unknown key. */
    fun getBuddyByNewKey(buddyKey: String?): Buddy? {
        if (buddyKey.isNullOrEmpty()) return null
        // Returns the first match, so if an XMPP buddy and a SIP buddy share a key string, the
        // XMPP one is returned.
        return allBuddies.firstOrNull { it.buddyKey == buddyKey }
    }

    fun shutdown() {
        sipBuddies.getObservable().detachObserver(sipObserver)
        xmppBuddies.getObservable().detachObserver(xmppObserver)
    }
}
