/*
 * Runs contact creation, update and removal through a fresh ContactManager, built with the
 * database from the contactsDB factory, and emits a GenericSignal on one shared subject after each
 * successful change. The same subject also relays every change reported by the Android contacts
 * notifier, so subscribers to observable hear about both local edits and device edits. The signal
 * carries no data, so subscribers must reload whatever they need. destroy ends the subject and
 * drops the Android subscription.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.Context
import android.provider.ContactsContract
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Helper for managing Contacts
 *
 * Creates, updates and removes contacts through [ContactManager] and signals
 * every contact change on [observable].
 * */
class ContactsApi(
    private val context: Context,
    androidContactChangeNotifier: AndroidContactsChangeNotifier,
    private val contactsDB: () -> ContactsDB
) {

    /**
     * Serialized because onNext is called both from the computation scheduler and from whichever
     * threads run the create, update and remove work.
     */
    private val mContactBridgeObservable = PublishSubject
        .create<GenericSignal>()
        .toSerialized()

    private var mAndroidContactDisposable: Disposable?

    init {
        // Notifications are handled on the computation scheduler; an error is passed to
        // CrashInDebug and ends this subscription, after which device changes are no longer
        // relayed.
        mAndroidContactDisposable = androidContactChangeNotifier
            .flowable
            .startWith(GenericSignal) //just use this as initializer & start the code below
            .observeOn(Schedulers.computation())
            .subscribe({
                //relay Android contact changes to the bridge observers
                mContactBridgeObservable.onNext(GenericSignal)
            }, { CrashInDebug.with(TAG, it) })
    }

    /**
     * Returns the number of contacts in the device contacts provider,
     * or 0 without READ_CONTACTS permission or on failure
     */
    fun count(): Int {
        var count = 0
        // Without READ_CONTACTS the provider is never queried and the method returns 0 at once.
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission is not granted")
            return 0
        }
        try {
            // use closes the cursor, and a null cursor leaves count at 0; a thrown exception also
            // leaves it at 0.
            context.contentResolver
                .query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID), null, null, null)
                .use { cursor -> count = cursor?.count ?: 0 }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
        }

        return count
    }

    val observable: Observable<GenericSignal>
        get() = mContactBridgeObservable

    fun createContact(newContact: Contact): Single<String> {
        // Deferred: ContactManager runs only on subscription, on whatever scheduler the caller
        // picks; an empty id becomes an error, and no signal is emitted.
        return Single.fromCallable {
            val newId = ContactManager(context, contactsDB.invoke()).createContact(newContact)
            if (newId.isEmpty()) {
                throw Exception("Create contact failed")
            } else {
                mContactBridgeObservable.onNext(GenericSignal)
                newId
            }
        }
    }

    fun updateContact(updatedContact: Contact): Single<String> {
        return Single.fromCallable {
            // A false result becomes an error carrying the id; on success the signal fires before
            // the id is returned.
            val success = ContactManager(context, contactsDB.invoke()).updateContact(updatedContact)
            if (!success) {
                throw Exception("Update contact [id = ${updatedContact.id}] failed")
            } else {
                mContactBridgeObservable.onNext(GenericSignal)
                updatedContact.id
            }
        }
    }

    fun removeContact(contactId: String): Completable {
        return Completable.fromAction {
            // Failure is reported as an error from the Completable, and no signal is emitted.
            if (!ContactManager(context, contactsDB.invoke()).removeContact(contactId)) {
                throw Exception("Remove contact [id = $contactId] failed")
            } else {
                mContactBridgeObservable.onNext(GenericSignal)
            }
        }
    }

    fun removeContactSynchronously(contactId: String): Boolean {
        // Runs on the calling thread and emits the signal whether or not the removal succeeded.
        return ContactManager(context, contactsDB.invoke())
            .removeContact(contactId)
            .also { mContactBridgeObservable.onNext(GenericSignal) }
    }

    fun destroy() {
        // Once completed, the subject drops any further onNext calls, so later create, update or
        // remove calls still run but notify no one.
        mContactBridgeObservable.onComplete()
        mAndroidContactDisposable?.dispose()
    }

    companion object {
        private const val TAG = "ContactsApiImpl"
    }
}
