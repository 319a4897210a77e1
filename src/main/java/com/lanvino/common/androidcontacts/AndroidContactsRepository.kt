package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import com.lanvino.common.controller.contacts.local.ContactNameFormatterHolder
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The Android contacts, sorted, read again whenever they change, the read-contacts permission
 * changes or the name formatter (sort order) changes. Without the permission the list is empty.
 */
class AndroidContactsRepository(
    private val contentResolver: ContentResolver,
    private val settings: ISettingsReader<ESetting>,
    contactNameFormatterHolder: ContactNameFormatterHolder,
    androidContactsChangeNotifier: AndroidContactsChangeNotifier,
    permissionsObservable: PermissionsObservable
) {
    /** The current contacts for each new subscriber, then every new reading. */
    val contactsFlowable: Flowable<SortedAndroidContacts> = Flowables.combineLatest(
        androidContactsChangeNotifier.flowable
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .startWith(GenericSignal),
        permissionsObservable.readContacts,
        contactNameFormatterHolder.flowable
    )
        .onBackpressureLatest()
        .observeOn(Schedulers.io())
        .map { (_, permissionGranted, formatter) ->
            if (permissionGranted) UnfilteredContactsLambda(contentResolver, settings, formatter).invoke()
            else SortedAndroidContacts.empty
        }
        .replay(1)
        .refCount()
}
