/*
 * Keeps the queue of remote sync requests in its own table. Requests are inserted singly or as a
 * batch in one transaction, updated by id, and removed by id, by call log and action, or by
 * request id. Reads are wrapped in Single or Maybe, so the query runs only when subscribed and on
 * the subscriber's thread. The joined reads keep only the requests whose call log row exists and
 * belongs to the owner, and they load that call log through callLogDao().
 */
package com.lanvino.common.controller.calllog.db.synctable

import android.content.ContentValues
import android.database.Cursor
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogDatabase.Companion.CALL_LOG_TABLE
import com.lanvino.common.controller.calllog.db.CallLogDatabase.Companion.SYNC_TABLE
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * The queue of remote sync requests. A request row goes away with its call log row.
 */
class SyncDao internal constructor(private val database: CallLogDatabase) {

    /** Inserts the request (its id is set); throws SQLiteConstraintException when its call log is gone. */
    fun put(entity: SyncEntity): Long {
        // toValues leaves the id out, so update can reuse it without rewriting the key; the id is
        // added here only when it is set.
        val values = toValues(entity)
        if (entity.id != 0L) values.put("id", entity.id)
        val id = database.writableDatabase.insertOrThrow(SYNC_TABLE, null, values)
        entity.id = id
        return id
    }

    fun put(entities: List<SyncEntity>): List<Long> {
        val db = database.writableDatabase
        // If any put throws, for example because its call log is gone, setTransactionSuccessful is
        // skipped and endTransaction rolls back every insert of the batch.
        db.beginTransaction()
        try {
            val ids = entities.map { put(it) }
            db.setTransactionSuccessful()
            return ids
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each entity is updated on its own, outside a transaction. An entity with id 0 matches no row
     * and adds nothing to the count.
     */
    fun update(entities: List<SyncEntity>): Int {
        var count = 0
        for (entity in entities) {
            count += database.writableDatabase.update(SYNC_TABLE, toValues(entity), "id = ?", arrayOf(entity.id.toString()))
        }
        return count
    }

    fun delete(entity: SyncEntity): Int =
        database.writableDatabase.delete(SYNC_TABLE, "id = ?", arrayOf(entity.id.toString()))

    /**
     * Removes both sent and unsent requests, unlike deletePendingBy.
     */
    fun deleteBy(callLogId: Long, action: Action): Int =
        database.writableDatabase.delete(SYNC_TABLE, "callLogId = ? AND action = ?", arrayOf(callLogId.toString(), action.name))

    fun deleteByReqeustId(requestId: Long): Int =
        database.writableDatabase.delete(SYNC_TABLE, "requestId = ?", arrayOf(requestId.toString()))

    /** Deletes the requests of the call log and action that are not sent (request id 0). */
    fun deletePendingBy(callLogId: Long, action: Action): Int =
        database.writableDatabase.delete(
            SYNC_TABLE, "callLogId = ? AND action = ? AND requestId = 0", arrayOf(callLogId.toString(), action.name)
        )

    /**
     * Each id is a separate delete. For example, ids [4, 7] with one and zero pending rows return
     * 1.
     */
    fun deletePendingBy(callLogIds: List<Long>, action: Action): Int = callLogIds.sumOf { deletePendingBy(it, action) }

    /**
     * The rows are read in ascending id order.
     */
    fun getByRequestId(requestId: Long): Single<List<SyncEntity>> = Single.fromCallable {
        database.readableDatabase.query(SYNC_TABLE, null, "requestId = ?", arrayOf(requestId.toString()), null, null, "id")
            .use { readAll(it) }
    }

    /** Every queued request of the owner's call logs, with its call log. */
    fun getAllJoinedItemsBy(owner: String): Single<List<SyncItemWithCallLog>> = Single.fromCallable {
        joined("c.provisioningUser = ?", arrayOf(owner))
    }

    /**
     * A null from the callable makes the Maybe complete empty. When several rows match, the one
     * with the lowest id is returned.
     */
    fun getByActionAndLogIdBlocking(callLogId: Long, action: Action, owner: String): Maybe<SyncItemWithCallLog> =
        Maybe.fromCallable {
            joined(
                "s.callLogId = ? AND s.action = ? AND c.provisioningUser = ?",
                arrayOf(callLogId.toString(), action.name, owner)
            ).firstOrNull()
        }

    private fun joined(selection: String, args: Array<String>): List<SyncItemWithCallLog> {
        // The selection must use the aliases s and c, and its arguments bind in order. The columns
        // are listed in the order that readAll reads by position.
        val ids = database.readableDatabase.rawQuery(
            "SELECT s.id, s.callLogId, s.action, s.requestId, s.tryCount FROM $SYNC_TABLE s " +
                    "JOIN $CALL_LOG_TABLE c ON c.id = s.callLogId WHERE $selection ORDER BY s.id", args
        ).use { readAll(it) }
        // The call log is read once per request. Requests whose getById gives null are dropped, so
        // the result can be shorter than the joined rows.
        return ids.mapNotNull { item ->
            database.callLogDao().getById(item.callLogId)?.let { SyncItemWithCallLog(item, it) }
        }
    }

    /**
     * Reads by column position: id, callLogId, action, requestId, tryCount. getByRequestId selects
     * all columns, so it relies on the table having them in that order.
     */
    private fun readAll(c: Cursor): List<SyncEntity> {
        val list = ArrayList<SyncEntity>(c.count)
        while (c.moveToNext()) {
            list.add(
                SyncEntity(
                    id = c.getLong(0),
                    callLogId = c.getLong(1),
                    action = Action.valueOf(c.getString(2)),
                    requestId = c.getLong(3),
                    tryCount = c.getInt(4)
                )
            )
        }
        return list
    }

    /**
     * requestId and tryCount are always written, so update sets them to the entity's values.
     */
    private fun toValues(e: SyncEntity) = ContentValues().apply {
        put("callLogId", e.callLogId)
        put("action", e.action.name)
        put("requestId", e.requestId)
        put("tryCount", e.tryCount)
    }
}
