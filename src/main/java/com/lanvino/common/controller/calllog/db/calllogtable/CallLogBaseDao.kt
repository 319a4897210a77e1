/*
 * Maps CallLogEntity objects to rows of the call log table and back. Every write goes through the
 * writable database and then calls notifyChanged, so getAll emits a fresh list after it. Reads go
 * through query, which orders rows newest first by date and then by id, and through fromCursor,
 * which builds one entity per row. Writes come both as Rx types that run when subscribed and as
 * blocking forms that run on the caller's thread. Most reads filter by owner, and many also leave
 * out rows marked deleted.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogDatabase.Companion.CALL_LOG_TABLE
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Reads and writes the call log table. Rows belong to the provisioned user (owner) that made
 * them; rows marked deleted are left out unless asked for.
 */
class CallLogBaseDao internal constructor(private val database: CallLogDatabase) : HardDelete {

    /**
     * Turns a call type into the text stored in the callType column, and that text back into a
     * call type.
     */
    private val converter = CallTypeConverter()

    /** Inserts the row (its id is set) and returns its id; a row with the entity's id is replaced. */
    fun put(entity: CallLogEntity): Single<Long> = Single.fromCallable { putBlocking(entity) }

    /**
     * All inserts share one transaction, so if any insert throws, none of the batch is kept and
     * the Single errors. Observers are told in finally, whether the batch committed or not.
     */
    fun put(entities: List<CallLogEntity>): Single<List<Long>> = Single.fromCallable {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val ids = entities.map { insert(it) }
            db.setTransactionSuccessful()
            ids
        } finally {
            db.endTransaction()
            database.notifyChanged()
        }
    }

    /**
     * Runs the insert on the caller's thread, then tells observers; put wraps this in a Single.
     */
    fun putBlocking(entity: CallLogEntity): Long {
        val id = insert(entity)
        database.notifyChanged()
        return id
    }

    /**
     * An entity with id 0 gets a new id from AUTOINCREMENT; any other id is written as given and
     * replaces the row that already has it.
     */
    private fun insert(entity: CallLogEntity): Long {
        val values = toValues(entity)
        if (entity.id != 0L) values.put("id", entity.id)
        // A row with the same id is replaced (a remote item written over its local copy).
        val id = database.writableDatabase.insertWithOnConflict(CALL_LOG_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // The entity is changed in place, so the caller's object carries the row id afterwards.
        entity.id = id
        return id
    }

    /** Writes every field of the row with the entity's id; returns the number of rows changed. */
    fun update(entity: CallLogEntity): Single<Int> = Single.fromCallable { updateBlocking(listOf(entity)) }

    fun update(entities: List<CallLogEntity>): Single<Int> = Single.fromCallable { updateBlocking(entities) }

    /**
     * Each entity is updated by its own statement, with no transaction. The count adds the rows
     * each statement matched, so an entity whose id has no row adds 0. Observers are told once,
     * after the loop.
     */
    private fun updateBlocking(entities: List<CallLogEntity>): Int {
        val db = database.writableDatabase
        var count = 0
        for (entity in entities) {
            count += db.update(CALL_LOG_TABLE, toValues(entity), "id = ?", arrayOf(entity.id.toString()))
        }
        database.notifyChanged()
        return count
    }

    /**
     * Counts only the owner's rows not marked deleted; when no row matches, COUNT gives 0.
     */
    fun getCount(owner: String): Single<Int> = Single.fromCallable {
        database.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $CALL_LOG_TABLE WHERE provisioningUser = ? AND deleted = 0", arrayOf(owner)
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /** The owner's rows not marked deleted, newest first, read again after every change. */
    fun getAll(owner: String): Flowable<List<CallLogEntity>> =
        database.changes().map { getAllBlocking(owner) }

    /**
     * Runs the query on the calling thread; getAll calls it again for each change event.
     */
    fun getAllBlocking(owner: String): List<CallLogEntity> =
        query("provisioningUser = ? AND deleted = 0", arrayOf(owner))

    /**
     * The if-expression is the right operand of +, so the deleted filter is added to the selection
     * only when includeDeleted is false. Returns null when no row matches.
     */
    fun getBlocking(id: Long, owner: String, includeDeleted: Boolean = false): CallLogEntity? =
        query(
            "id = ? AND provisioningUser = ?" + if (includeDeleted) "" else " AND deleted = 0",
            arrayOf(id.toString(), owner)
        ).firstOrNull()

    /** The row with the id, whoever owns it and deleted or not. */
    fun getById(id: Long): CallLogEntity? = query("id = ?", arrayOf(id.toString())).firstOrNull()

    /**
     * Rows marked deleted are included. When no row of the owner has this server id, fromCallable
     * returns null and the Maybe completes empty.
     */
    fun getByServerId(serverId: Long, owner: String): Maybe<CallLogEntity> = Maybe.fromCallable {
        query("serverId = ? AND provisioningUser = ?", arrayOf(serverId.toString(), owner)).firstOrNull()
    }

    /** The row that this client sent to the server under the client id (its own id). */
    fun getByClientId(clientId: Long, owner: String): Maybe<CallLogEntity> = Maybe.fromCallable {
        // The client id is the local row id, so this finds a row by id, but only among the owner's
        // rows, deleted ones included.
        query("id = ? AND provisioningUser = ?", arrayOf(clientId.toString(), owner)).firstOrNull()
    }

    /** The entities whose server id is not stored yet. */
    fun filterExisting(entities: List<CallLogEntity>): Observable<List<CallLogEntity>> = Observable.fromCallable {
        // Runs one COUNT query per entity; an entity is kept when no row has its server id.
        entities.filter { entity ->
            database.readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM $CALL_LOG_TABLE WHERE serverId = ?", arrayOf(entity.serverId.toString())
            ).use { !it.moveToFirst() || it.getInt(0) == 0 }
        }
    }

    /** Marks the rows deleted (they stay until the server has deleted them too). */
    fun markDeleted(ids: List<Long>): Int {
        // Only the deleted flag is set, so the rows can still be read through getById, or through
        // getBlocking with includeDeleted.
        val values = ContentValues().apply { put("deleted", 1) }
        var count = 0
        for (id in ids) {
            count += database.writableDatabase.update(CALL_LOG_TABLE, values, "id = ?", arrayOf(id.toString()))
        }
        database.notifyChanged()
        return count
    }

    /** Marks the owner's unread rows read; returns their ids. */
    fun markAllRead(owner: String): List<Long> {
        // The ids are read before the update, because afterwards no row would still match unread =
        // 1.
        val ids = query("provisioningUser = ? AND unread = 1 AND deleted = 0", arrayOf(owner)).map { it.id }
        val values = ContentValues().apply { put("unread", 0) }
        database.writableDatabase.update(CALL_LOG_TABLE, values, "provisioningUser = ? AND unread = 1", arrayOf(owner))
        database.notifyChanged()
        return ids
    }

    /**
     * This is a hard delete, and the foreign key cascade removes the row's sync requests with it.
     */
    override fun delete(callLogId: Long) {
        database.writableDatabase.delete(CALL_LOG_TABLE, "id = ?", arrayOf(callLogId.toString()))
        database.notifyChanged()
    }

    /**
     * Removes every row that has this server id, whoever owns it.
     */
    override fun deleteByServerId(serverId: Long) {
        database.writableDatabase.delete(CALL_LOG_TABLE, "serverId = ?", arrayOf(serverId.toString()))
        database.notifyChanged()
    }

    /**
     * Runs one delete per server id, then sends a single change event for the whole list; an empty
     * list still sends one.
     */
    override fun deleteByServerIds(serverIds: List<Long>) {
        val db = database.writableDatabase
        for (serverId in serverIds) {
            db.delete(CALL_LOG_TABLE, "serverId = ?", arrayOf(serverId.toString()))
        }
        database.notifyChanged()
    }

    /**
     * Used by the reads here and by the API DAO; a null limit returns all matching rows. Rows with
     * the same date are ordered by id, higher id first.
     */
    internal fun query(selection: String, args: Array<String>, limit: String? = null): List<CallLogEntity> =
        database.readableDatabase.query(CALL_LOG_TABLE, null, selection, args, null, null, "date DESC, id DESC", limit)
            .use { cursor ->
                val list = ArrayList<CallLogEntity>(cursor.count)
                // A new cursor sits before the first row, so moveToNext reaches every row, the
                // first one included.
                while (cursor.moveToNext()) list.add(fromCursor(cursor))
                list
            }

    /**
     * The id is left out of the values: insert adds it only when it is non-zero, and update finds
     * the row by id instead.
     */
    private fun toValues(e: CallLogEntity) = ContentValues().apply {
        put("number", e.number)
        put("callType", converter.fromCallType(e.callType))
        put("date", e.date)
        put("durationSeconds", e.durationSeconds)
        put("provisioningUser", e.provisioningUser)
        put("accountId", e.accountId)
        put("accountUsername", e.accountUsername)
        put("accountDomain", e.accountDomain)
        put("remoteDomain", e.remoteDomain)
        put("remoteName", e.remoteName)
        put("recordFileName", e.recordFileName)
        put("forwardedTo", e.forwardedTo)
        put("hostedCollab", e.hostedCollab)
        put("externalId", e.externalId)
        put("unread", e.unread)
        put("uniqueId", e.uniqueId)
        put("serverId", e.serverId)
        put("syncRevision", e.syncRevision)
        put("deviceName", e.deviceName)
        put("deleted", e.deleted)
        put("videoCall", e.videoCall)
    }

    /**
     * prefix is put before each column name, for a cursor whose columns carry one; with the
     * default empty prefix the names are used as they stand.
     */
    internal fun fromCursor(c: Cursor, prefix: String = ""): CallLogEntity {
        // getColumnIndexOrThrow throws when a column is missing; a NULL text value becomes an
        // empty string.
        fun str(name: String) = c.getString(c.getColumnIndexOrThrow(prefix + name)) ?: ""
        fun long(name: String) = c.getLong(c.getColumnIndexOrThrow(prefix + name))
        fun int(name: String) = c.getInt(c.getColumnIndexOrThrow(prefix + name))
        // A boolean is read from its stored integer: 0 gives false and any other value gives true.
        fun bool(name: String) = int(name) != 0
        return CallLogEntity(
            id = long("id"),
            number = str("number"),
            callType = converter.toCallType(str("callType")),
            date = long("date"),
            durationSeconds = int("durationSeconds"),
            provisioningUser = str("provisioningUser"),
            accountId = int("accountId"),
            accountUsername = str("accountUsername"),
            accountDomain = str("accountDomain"),
            remoteDomain = str("remoteDomain"),
            remoteName = str("remoteName"),
            recordFileName = str("recordFileName"),
            forwardedTo = str("forwardedTo"),
            hostedCollab = bool("hostedCollab"),
            externalId = str("externalId"),
            unread = bool("unread"),
            uniqueId = str("uniqueId"),
            serverId = long("serverId"),
            syncRevision = long("syncRevision"),
            deviceName = str("deviceName"),
            deleted = bool("deleted"),
            videoCall = bool("videoCall")
        )
    }
}
