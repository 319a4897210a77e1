/*
 * Keeps a Room-backed store of favorite contacts for the owner held in settings, where rows with
 * an empty owner are visible to every owner. On construction it subscribes to the contacts source
 * and resyncs stored favorites against live contact data: it drops favorites whose contact is
 * gone, refreshes name and photo URI, and clears a remembered number that no longer matches. The
 * add, update and remove methods write through the DAO and report success by comparing returned
 * ids or row counts with the input. The Flowable queries switch to a new DAO stream whenever the
 * owner changes, and destroy stops the subscription and closes the database.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * getContactById is called synchronously, both on computation threads during resync and on the
 * caller's thread in loadPhoneNumbersBlocking, and each call site catches what it throws.
 */
class FavoritesApiImpl (
    private val context: Context,
    private val mContactsApi: ContactsApi,
    private val settings: Settings,
    private val rxSettingsOwner: RxSettingsOwner,
    private val getContactById: (contactId: String) -> Contact?
) {

    // DBs
    private val mDatabase: FavoritesDatabase = FavoritesDatabase.create(context)
    private val mContactsObserverDisposable: Disposable

    init {
        // throttleFirst passes the first contacts emission and drops the others for one second, so
        // a burst of contact changes triggers a single resync, run on the computation scheduler.
        mContactsObserverDisposable = mContactsApi.observable
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe({
                updateFavoriteBase()
            }, { e ->
                Log.w(TAG, "", e)
            })
    }

    private fun updateFavoriteBase() {
        // Insertion-ordered sets collect the changed and vanished favorites so that each group is
        // written with one batch DAO call after the loop.
        val toUpdate = LinkedHashSet<FavoriteDataItem>()
        val toRemove = LinkedHashSet<FavoriteDataItem>()

        for (i in allFavoritesByCurrentOwner.indices) {
            val favorite = allFavoritesByCurrentOwner[i]
            var contact: Contact?
            try {
                // A lookup failure leaves the favorite untouched until a later resync.
                contact = getContactById(favorite.contactID.toString())
            } catch (e: Exception) {
                contact = null
                CrashInDebug.with(TAG, e)
                continue
            }

            // A null lookup means the contact no longer exists, so its favorite is queued for
            // deletion.
            if (contact == null) {
                toRemove.add(favorite)
                continue
            }


            // Compare names
            val contactName =
                if (TextUtils.isEmpty(contact.displayName)) "" else contact.displayName
            // Example: a stored name "Ann" and a contact name "Anna" differ, so the name is
            // overwritten and the favorite is queued. A blank display name is compared as "".
            if (!TextUtils.equals(favorite.name, contactName)) {
                favorite.name = contactName!!
                toUpdate.add(favorite)
            }
            // Compare avatar uri
            val contactAvatarUri = contact.photoUri
            if (!TextUtils.equals(favorite.imageUri, contactAvatarUri)) {
                favorite.imageUri = contactAvatarUri
                toUpdate.add(favorite)
            }
            // Clean favorite's preferred action if preferred number has changed/deleted
            if (favorite.preferredAction != 0) {
                var numberExists = false
                for (phone in contact.allPhoneNumbers) {
                    // Each contact number gets the same formatting that loadPhoneNumbersBlocking
                    // gives to the numbers it offers, and the formatted string is compared with
                    // preferredAddress.
                    val formatted = PhoneNumberUtils.getFormattedNumber(phone.number, false)
                    if (TextUtils.equals(favorite.preferredAddress, formatted)) {
                        numberExists = true
                        break
                    }
                }
                // Example: with preferredAction 1 and a preferredAddress that matches none of the
                // formatted numbers, the action is reset to 0 and the address to null.
                if (!numberExists) {
                    favorite.preferredAction = 0
                    favorite.preferredAddress = null
                    toUpdate.add(favorite)
                }
            }
        }

        // Updates are written before removals. Both calls return false without touching the DAO
        // when their array is empty.
        updateFavorites(toUpdate.toTypedArray())
        removeFavorites(toRemove.toTypedArray())
    }

    /**
     * This value is not cached. Each read queries the DAO with the owner from settings at that
     * moment, and includes the rows whose owner is empty.
     */
    val allFavoritesByCurrentOwner: List<FavoriteDataItem>
        get() = mDatabase.dao.getAllFavoritesByOwnerAndEmptyOwner(settings.owner)

    fun getById(favoriteId: Int): FavoriteDataItem? = mDatabase.dao.getByIdAndOwner(favoriteId, settings.owner)

    fun getFavoriteItemByCurrentOwner(contactID: Int): FavoriteDataItem? {
        return mDatabase.dao.getByContactIdAndOwner(contactID, settings.owner)
    }

    /**
     * switchMap drops the query stream for the previous owner when the owner changes. LATEST keeps
     * only the newest owner value if the consumer falls behind.
     */
    val allFavoritesByCurrentOwnerFlowable: Flowable<List<FavoriteDataItem>>
        get() = rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST).switchMap { owner ->
            mDatabase.dao.getAllFavoritesByOwnerAndEmptyOwnerFlowable(owner)
        }

    fun addFavorite(favorite: FavoriteDataItem): Boolean {
        // The DAO inserts with REPLACE, so an existing row with the same key is overwritten. Only
        // a negative row id counts as failure.
        return mDatabase.dao.insert(favorite) >= 0
    }

    fun ensureInFavorites(contactId: Int, displayName: String) {
        // The method returns without writing if a row for this contact already exists for the
        // current owner or with an empty owner.
        if (mDatabase.dao.getByContactIdAndOwner(contactId, settings.owner) != null) return
        val item = FavoriteDataItem(contactId, settings.owner, displayName, null, 0, "")
        mDatabase.dao.insert(item)
    }

    fun addFavorites(favorites: List<FavoriteDataItem>): Boolean {
        // Empty input returns false. Success needs one id per item, with every id non-negative.
        if (favorites.size == 0) return false
        val ids: MutableList<Long> = mDatabase.dao.insert(favorites.toList())
        return if (ids.size == favorites.size) ids.all { it >= 0 } else false
    }

    fun updateFavorite(favorite: FavoriteDataItem): Boolean {
        // Room matches the update by primary key, so 1 means the row existed and was written.
        return mDatabase.dao.update(favorite) == 1
    }

    fun updateFavorites(favorites: Array<FavoriteDataItem>): Boolean {
        if (favorites.size == 0) return false
        val affectedIds = mDatabase.dao.update(favorites.toList())
        return affectedIds == favorites.size
    }

    fun removeFavorite(favorite: FavoriteDataItem): Boolean {
        val affectedIds = mDatabase.dao.delete(favorite)
        return affectedIds == 1
    }

    /**
     * The favorite is looked up by contact id for the current owner. The method returns false when
     * there is none.
     */
    fun removeFavorite(contactId: Int): Boolean {
        val favorite = getFavoriteItemByCurrentOwner(contactId)
        return if (favorite != null) {
            removeFavorite(favorite)
        } else {
            false
        }
    }

    fun removeFavorites(favorites: Array<FavoriteDataItem>): Boolean {
        if (favorites.size == 0) return false
        val affectedIds = mDatabase.dao.delete(favorites.toList())
        return affectedIds == favorites.size
    }

    fun clearAllFavorites(): Boolean {
        mDatabase.dao.delete(allFavoritesByCurrentOwner)
        return true
    }

    fun isContactFavoriteByCurrentOwner(contactId: Int): Boolean {
        return getFavoriteItemByCurrentOwner(contactId) != null
    }

    fun destroy() {
        if (mContactsObserverDisposable != null) {
            mContactsObserverDisposable.dispose()
        }
        try {
            mDatabase.close()
        } catch (e: IOException) {
            Log.w(TAG, "", e)
        }
    }

    /**
     * The method returns an empty list when the contact is not found or when the lookup or
     * formatting throws. Blank numbers are filtered out before formatting.
     */
    fun loadPhoneNumbersBlocking(favorite: FavoriteDataItem): List<FavoritePhoneNumber?> {
        try {
            val contact = getContactById(favorite.contactID.toString())
                ?: return emptyList()
            return contact.allPhoneNumbers
                .filter {
                    !it.number.isNullOrBlank()
                }
                .map {
                    val formatted = PhoneNumberUtils.getFormattedNumber(it.number, false)
                    return@map FavoritePhoneNumber(it.getCombinedNumberLabel(context), formatted)
                }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return emptyList()
        }
    }

    /**
     * Remembering a choice stores action 1 with the number. Otherwise the action and number are
     * cleared to 0 and null, the same state the resync sets when the number disappears.
     */
    fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, rememberChoice: Boolean) {
        if (rememberChoice) {
            favorite.preferredAction = 1
            favorite.preferredAddress = number
        } else {
            favorite.preferredAction = 0
            favorite.preferredAddress = null
        }
        updateFavorite(favorite)
    }

    fun trackAllChanges(): Flowable<GenericSignal> {
        // Each emission of the row count maps to the single GenericSignal object, whatever the
        // count.
        return mDatabase.dao.trackAllChanges().map { GenericSignal }
    }

    fun trackCurrentFavorites(): Flowable<Set<Int>> {
        // Unlike allFavoritesByCurrentOwnerFlowable, this flow takes ids only from rows with the
        // exact owner. It skips empty-owner rows and contact_id -1.
        return rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST).switchMap {
            mDatabase.dao.getContactIds(it)
        }.map { it.toSet() }
    }

    class FavoritePhoneNumber(val label: String, val formattedNumber: String)

    companion object {
        private const val TAG = "FavoritesApiImpl"
    }
}
