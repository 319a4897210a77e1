package com.lanvino.common.controller.contacts.local.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor

/**
 * The app's own data for Android contacts, keyed by Android contact id: the extension (SIP buddy
 * number and domain) and the softphone numbers of each contact.
 */
class ContactsDB(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /** The extension of a contact: the number (user) and domain of its SIP buddy. */
    data class ExtensionData(val contactId: String, val number: String, val domain: String)

    /** A softphone number of a contact. */
    data class Softphone(val contactId: String, val softphone: String)

    private val changes = PublishProcessor.create<GenericSignal>().toSerialized()

    /** Signals every change to the stored extensions and softphones. */
    val flowableChanges: Flowable<GenericSignal>
        get() = changes.onBackpressureLatest()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $T_EXT ($C_CONTACT_ID TEXT PRIMARY KEY, $C_NUMBER TEXT NOT NULL, $C_DOMAIN TEXT NOT NULL)")
        db.execSQL("CREATE TABLE $T_SOFTPHONE (_id INTEGER PRIMARY KEY AUTOINCREMENT, $C_CONTACT_ID TEXT NOT NULL, $C_SOFTPHONE TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    val allExtensionsData: List<ExtensionData>
        get() = readableDatabase.query(T_EXT, arrayOf(C_CONTACT_ID, C_NUMBER, C_DOMAIN), null, null, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) ExtensionData(c.getString(0), c.getString(1), c.getString(2)) else null }.toList()
        }

    fun getExtensionData(contactId: String): ExtensionData? =
        readableDatabase.query(T_EXT, arrayOf(C_CONTACT_ID, C_NUMBER, C_DOMAIN), "$C_CONTACT_ID = ?", arrayOf(contactId), null, null, null).use { c ->
            if (c.moveToFirst()) ExtensionData(c.getString(0), c.getString(1), c.getString(2)) else null
        }

    /** Stores (or replaces) the contact's extension. */
    fun putExtension(contactId: String, number: String, domain: String) {
        writableDatabase.insertWithOnConflict(T_EXT, null, ContentValues().apply {
            put(C_CONTACT_ID, contactId)
            put(C_NUMBER, number)
            put(C_DOMAIN, domain)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        changes.onNext(GenericSignal)
    }

    fun deleteExtension(contactId: String) {
        writableDatabase.delete(T_EXT, "$C_CONTACT_ID = ?", arrayOf(contactId))
        changes.onNext(GenericSignal)
    }

    val allSoftphones: List<Softphone>
        get() = readableDatabase.query(T_SOFTPHONE, arrayOf(C_CONTACT_ID, C_SOFTPHONE), null, null, null, null, "_id").use { c ->
            generateSequence {
                if (c.moveToNext()) Softphone(c.getString(0), c.getString(1)) else null
            }.toList()
        }

    /** The contact's softphones, as phone numbers of the softphone type. */
    fun getAllSoftphones(contactId: String): List<PhoneNumber> =
        readableDatabase.query(T_SOFTPHONE, arrayOf(C_SOFTPHONE), "$C_CONTACT_ID = ?", arrayOf(contactId), null, null, "_id").use { c ->
            generateSequence {
                if (c.moveToNext()) PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, c.getString(0)) else null
            }.toList()
        }

    /** Replaces the contact's softphones with the given numbers. */
    fun setSoftphones(contactId: String, softphones: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(T_SOFTPHONE, "$C_CONTACT_ID = ?", arrayOf(contactId))
            softphones.forEach { softphone ->
                db.insert(T_SOFTPHONE, null, ContentValues().apply {
                    put(C_CONTACT_ID, contactId)
                    put(C_SOFTPHONE, softphone)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        changes.onNext(GenericSignal)
    }

    /** Drops all the app's data of the contact. */
    fun deleteContactData(contactId: String) {
        writableDatabase.delete(T_SOFTPHONE, "$C_CONTACT_ID = ?", arrayOf(contactId))
        deleteExtension(contactId)
    }

    /** The ids of the contacts that have exactly this softphone number. */
    fun getContactIds(number: String?): List<String> {
        if (number.isNullOrEmpty()) return emptyList()
        return readableDatabase.query(true, T_SOFTPHONE, arrayOf(C_CONTACT_ID), "$C_SOFTPHONE = ?", arrayOf(number), null, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }

    /**
     * Contact id to softphone for the softphones that are the query, or the query with a domain
     * ("query@..."): the first such softphone of each contact.
     */
    fun getIdSoftphonePairForQuery(query: String?): Map<String, String> {
        if (query.isNullOrEmpty()) return emptyMap()
        val result = LinkedHashMap<String, String>()
        readableDatabase.query(
            T_SOFTPHONE, arrayOf(C_CONTACT_ID, C_SOFTPHONE),
            "$C_SOFTPHONE = ? OR substr($C_SOFTPHONE, 1, ?) = ?",
            arrayOf(query, (query.length + 1).toString(), "$query@"), null, null, "_id"
        ).use { c ->
            while (c.moveToNext()) {
                if (!result.containsKey(c.getString(0))) result[c.getString(0)] = c.getString(1)
            }
        }
        return result
    }

    companion object {
        private const val DB_NAME = "contacts_extension.db"
        private const val DB_VERSION = 1
        private const val T_EXT = "extensions"
        private const val T_SOFTPHONE = "softphones"
        private const val C_CONTACT_ID = "contact_id"
        private const val C_NUMBER = "number"
        private const val C_DOMAIN = "domain"
        private const val C_SOFTPHONE = "softphone"
    }
}
