/*
 * Turns changes in the Android contacts provider into GenericSignal emissions on a hot flowable.
 * Each time the read-contacts permission reports granted, a ContentObserver is registered on
 * ContactsContract.Contacts.CONTENT_URI, including descendant URIs. The observer's callbacks feed
 * update, which pushes one signal per changed URI into a serialized PublishProcessor. Subscribers
 * that fall behind receive only the latest signal.
 */
package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

/**
 * Emits a signal in the flowable whenever Android Contacts have changed.
 *
 * The content observer is registered once the read contacts permission is granted.
 */
class AndroidContactsChangeNotifier(
    private val contentResolver: ContentResolver,
    permissionsObservable: PermissionsObservable
) {

    /**
     * With a null Handler, callbacks arrive on a binder thread, so the processor below must accept
     * calls from any thread; it is serialized for that.
     */
    private val contentObserver = object : ContentObserver(null) {
        override fun deliverSelfNotifications(): Boolean {
            Log.inDebug("AndroidContactsChangeNotifier", "deliverSelfNotifications")
            return super.deliverSelfNotifications()
        }

        override fun onChange(selfChange: Boolean) {
            update(selfChange)
        }

        // Handles only devices below Android R. From R on, the framework's multi-URI overload can
        // call into this one, and ignoring it there keeps each change from emitting twice.
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && uri != null) {
                update(selfChange, listOf(uri))
            }
        }

        override fun onChange(selfChange: Boolean, uris: Collection<Uri>, flags: Int) {
            super.onChange(selfChange, uris, flags)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                update(selfChange, uris.toList(), flags)
            }
        }
    }

    /**
     * Every true value from readContacts registers the observer; false values are filtered out and
     * have no effect.
     */
    private val disposable: Disposable = permissionsObservable.readContacts
            .filter { it }
            .subscribe(
                {
                    contentResolver.registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI,
                            true,
                            contentObserver
                    )
                    Log.d(
                            "AndroidContactsChangeNotifier",
                            "Registered content observer.${5}"
                    )
                },
                {
                    Log.e("AndroidContactsChangeNotifier", "Failed to register content observer.", it)
                }
            )

    private val processor: FlowableProcessor<GenericSignal> = PublishProcessor
            .create<GenericSignal>()
            .toSerialized()

    /**
     * Emits one signal per URI. A batch of three URIs yields three signals, and an empty list, as
     * passed by the one-argument onChange, yields none. selfChange and flags do not affect the
     * result.
     */
    fun update(
        selfChange: Boolean = false,
        uris: List<Uri> = emptyList(),
        flags: Int = 0
    ) {
        Log.inDebug("AndroidContactsChangeNotifier", uris.size.toString())
        uris.forEach { uri ->
            Log.inDebug("AndroidContactsChangeNotifier", "onChange")
            processor.onNext(GenericSignal)
        }
    }

    /**
     * Disposes the permission subscription, so later permission grants no longer register the
     * observer.
     */
    fun shutdown() {
        disposable.dispose()
    }

    val flowable: Flowable<GenericSignal>
        get() = processor.onBackpressureLatest()
}
