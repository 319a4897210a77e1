/*
 * Keeps an in-memory set of SIP buddies, rebuilt from the contacts database's extension rows
 * whenever IM/presence enablement, the contacts-read permission, the contacts, or the extension
 * data change. The init block combines those four streams, debounces them, and runs
 * loadSipBuddiesFromDB on the computation scheduler. That method replaces the map and hands the
 * current keys to the presence controller. Presence updates from the controller are copied onto
 * every buddy with the same key and reported both to IObserver listeners and to an Rx processor.
 * Call shutdown to detach the presence observer and stop the reload pipeline.
 */
package com.lanvino.common.controller.contacts.buddy

import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class SipBuddies(
    private val messagingAndPresence: MessagingAndPresence,
    private val presenceController: SipBuddyPresenceController,
    private val contactsApi: ContactsApi,
    private val contactsDB: ContactsDB,
    private val permissionsObservable: PermissionsObservable,
    private val getContactById: (contactId: String) -> Contact?
) {

    /**
     * One key can map to several buddies when different contacts share an extension. The lists are
     * CopyOnWriteArrayList, so presence callbacks can iterate them while a reload adds entries
     * without throwing.
     */
    private val mSipBuddyMap =
        ConcurrentHashMap<SipChatParticipantKey, MutableCollection<SipBuddy>>()

    private val mObservable = SyncObservableDelegate<IObserver>()

    private val loadSipBuddiesDisposable: Disposable

    /**
     * toSerialized lets onNext be called safely from the computation-thread reload and from
     * whatever threads call removeBuddy or deliver presence.
     */
    private val buddyListUpdatedRxProcessor = PublishProcessor.create<GenericSignal>().toSerialized()
    private val buddyPresenceChangedRxProcessor = PublishProcessor.create<SipBuddy>().toSerialized()

    private val mPresenceCtrlObserver = object : SipBuddyPresenceController.IObserver {
        override fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence) {
            // Keys with no buddies are ignored. Otherwise each buddy sharing the key gets the same
            // presence object and its own pair of notifications.
            mSipBuddyMap[sipChatParticipantKey]?.forEach { buddy ->
                buddy.presence = presence
                mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
                buddyPresenceChangedRxProcessor.onNext(buddy)
            }
        }
    }

    init {
        // The observer is attached weakly, so it is kept alive by this field. shutdown must detach
        // it.
        presenceController.observable.attachWeakObserver(mPresenceCtrlObserver)

        val imEnabledFlowable = messagingAndPresence
            .isEnabledObservable()
            .toFlowable(BackpressureStrategy.LATEST)
        val permissionGrantedFlowable = permissionsObservable.readContacts
        // startWith on this stream and the extensions stream lets combineLatest emit as soon as
        // the enablement and permission streams have values. Without it, nothing would load until
        // contacts and extensions had each changed once.
        val contactsFlowable = contactsApi.observable.toFlowable(BackpressureStrategy.LATEST)
            .startWith(GenericSignal)
        val extensionsChangedFlowable = contactsDB.flowableChanges
            .startWith(GenericSignal)

        // Only the first two combined values are used; the other two only trigger a reload. The
        // 100 ms debounce collapses bursts, so four changes within 50 ms cause one load. An error
        // is passed to CrashInDebug and ends the subscription, stopping further reloads.
        loadSipBuddiesDisposable = combineLatest(
            imEnabledFlowable,
            permissionGrantedFlowable,
            contactsFlowable,
            extensionsChangedFlowable)
            .onBackpressureLatest()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(Schedulers.computation())
            .subscribe(Consumer { (imEnabled, permissionGranted) ->
                loadSipBuddiesFromDB(imEnabled, permissionGranted)
            }, Consumer<Throwable> { CrashInDebug.with("SipBuddies", it) })
    }

    fun shutdown() {
        presenceController.observable.detachObserver(mPresenceCtrlObserver)
        loadSipBuddiesDisposable.dispose()
    }

    fun getObservable() = mObservable as IObservable<IObserver>

    /**
     * Flattens into a new list on each call, giving callers a snapshot rather than a live view.
     */
    fun getAllBuddies(): Collection<SipBuddy> = mSipBuddyMap.values.flatten()

    fun getBuddy(key: SipChatParticipantKey): SipBuddy? =
        mSipBuddyMap[key]?.sortedBy { it.contactId }?.lastOrNull()

    fun getSipBuddyByContactId(contactId: String): SipBuddy? {
        if (TextUtils.isEmpty(contactId)) return null
        return getAllBuddies().firstOrNull { it.contactId == contactId }
    }

    private fun getSipBuddyByContactIdAndKey(contactId: String?, key: SipChatParticipantKey): SipBuddy? {
        if (TextUtils.isEmpty(contactId)) return null
        return getAllBuddies().firstOrNull { it.contactId == contactId && it.key == key }
    }

    //Searches by "user@domain" part of the string
    fun findByRemoteAddress(remoteAddress: String?): SipBuddy? {
        if (remoteAddress.isNullOrEmpty()) return null

        // Prefix match, so an input of "100@pbx" also matches a stored "1000@pbx". The first hit
        // depends on ConcurrentHashMap iteration order.
        return getAllBuddies()
            .firstOrNull { it.imAddress?.startsWith(remoteAddress) == true }
    }

    fun removeBuddy(sipBuddy: SipBuddy?) {
        if (sipBuddy == null) {
            CrashInDebug.with("SipBuddies", "Sip buddy is null.")
            return
        }
        // Drops the whole key entry, including any other buddies under it, but deletes only this
        // buddy's extension row.
        presenceController.cancelAllSipSubscriptions(sipBuddy.key)
        mSipBuddyMap.remove(sipBuddy.key)
        contactsDB.deleteExtension(sipBuddy.contactId)
        mObservable.notifyObservers { it.onBuddyRemoved(sipBuddy) }
        buddyListUpdatedRxProcessor.onNext(GenericSignal)
    }

    private fun loadSipBuddiesFromDB(imPresenceEnabled: Boolean, readContactsPermissionGranted: Boolean) {
        Log.d("SipBuddies", "loadSipBuddiesFromDB called")
        if (imPresenceEnabled && readContactsPermissionGranted) {
            // Rows whose domain or number cannot form a key, or whose contact cannot be found, are
            // skipped.
            val buddiesFromDb = contactsDB.allExtensionsData
                .mapNotNull {
                    val server = Server.tryCreateFromString(it.domain)
                    val key = SipChatParticipantKey.tryCreateFromServerAndUsername(server, it.number)
                    if (key == null) {
                        Log.e("SipBuddies", "Could not parse $it")
                        return@mapNotNull null
                    }

                    val contact = getContactById(it.contactId)
                    if (contact == null) {
                        Log.w("SipBuddies", "Could not find contact for id: ${it.contactId}")
                        return@mapNotNull null
                    }

                    // A new buddy takes over the first known presence of the existing buddies with the same key
                    val sipBuddy = getSipBuddyByContactIdAndKey(contact.id, key)
                        ?: SipBuddy(key).apply {
                            mSipBuddyMap[key]
                                ?.filter { it.key == key }
                                ?.map { it.presence }
                                ?.filter { it.status != EPresenceStatus.Unknown }
                                ?.firstOrNull()
                                ?.let { presence = it }
                        }

                    sipBuddy.apply {
                        imAddress = this.key.formattedAsEmailAddress;
                        // buddyKey is written back to the contact only when it differs.
                        if (buddyKey != contact.buddyKey) {
                            contact.buddyKey = buddyKey
                        }
                        contactId = contact.id
                        this.contact = contact
                        displayName = contact.displayName
                    }
                }
            // Clearing before refilling means other threads can briefly see an empty or partial
            // map.
            mSipBuddyMap.clear()
            buddiesFromDb.forEach {
                mSipBuddyMap.getOrPut(it.key) { CopyOnWriteArrayList() }.add(it)
            }
            // Presence subscriptions are set to exactly the keys that survived parsing and contact
            // lookup.
            presenceController.updateSipSubscriptions(mSipBuddyMap.keys)

            mObservable.notifyObservers { it.onBuddyListUpdated() }
            buddyListUpdatedRxProcessor.onNext(GenericSignal)
        } else {
            Log.d("SipBuddies", "imPresenceEnabled: $imPresenceEnabled, readContactsPermissionGranted: $readContactsPermissionGranted")
            // When either condition is false the list is emptied, and listeners are still notified
            // so they can show no buddies.
            mSipBuddyMap.clear()
            mObservable.notifyObservers { it.onBuddyListUpdated() }
            buddyListUpdatedRxProcessor.onNext(GenericSignal)
        }
    }

    val buddyListUpdatedFlowable get() = buddyListUpdatedRxProcessor as Flowable<GenericSignal>

    val buddyPresenceChangedFlowable get() = buddyPresenceChangedRxProcessor as Flowable<SipBuddy>

    /**
     * Each access builds a new stream. It emits the current list immediately, then recomputes
     * after list or presence events have been quiet for 10 ms.
     */
    val buddiesFlowable: Flowable<Collection<SipBuddy>> get() =
        buddyListUpdatedFlowable
            .mergeWith(buddyPresenceChangedFlowable.map { GenericSignal })
            .debounce(10, TimeUnit.MILLISECONDS, Schedulers.computation())
            .startWith(GenericSignal)
            .map { getAllBuddies() }

    /**
     * Callbacks run on the thread that made the change, which is often the computation scheduler.
     */
    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyPresenceChanged(sipBuddy: SipBuddy)
        fun onBuddyRemoved(sipBuddy: SipBuddy)
    }
}
