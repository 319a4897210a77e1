/*
 * Maps PttCallLogEntity objects to and from rows of the push-to-talk call log table, using the
 * database's writable and readable SQLite handles. Every write calls database.notifyChanged().
 * getAll maps each emission of database.changes() to a fresh getAllBlocking query, so writes are
 * what make the stream read the table again. Enum fields are stored by their names and parsed back
 * with valueOf.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import android.content.ContentValues
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogDatabase.Companion.PTT_CALL_LOG_TABLE
import io.reactivex.Flowable

/**
 * Reads and writes the push-to-talk call log table.
 */
class PttCallLogDao internal constructor(private val database: CallLogDatabase) {

    fun insert(entity: PttCallLogEntity): Long {
        val values = ContentValues().apply {
            // An id of 0 is left out, so SQLite assigns a new row id, which is then copied back
            // into the entity.
            if (entity.id != 0L) put("id", entity.id)
            put("provisioningUser", entity.provisioningUser)
            put("sessionType", entity.sessionType.name)
            put("callType", entity.callType.name)
            put("createdAt", entity.createdAt)
            put("remoteId", entity.remoteId)
            put("remoteDisplayName", entity.remoteDisplayName)
            put("seen", entity.seen)
        }
        // insertOrThrow raises an exception on a constraint or other failure instead of returning
        // -1, so the id and the change notification only happen on success.
        val id = database.writableDatabase.insertOrThrow(PTT_CALL_LOG_TABLE, null, values)
        entity.id = id
        database.notifyChanged()
        return id
    }

    fun delete(id: Long): Int {
        // Notifies even when no row matched; the returned count is 0 then.
        val count = database.writableDatabase.delete(PTT_CALL_LOG_TABLE, "id = ?", arrayOf(id.toString()))
        database.notifyChanged()
        return count
    }

    fun markAllAsSeen(owner: String): Int {
        val values = ContentValues().apply { put("seen", 1) }
        // Only the owner's unseen rows are updated, so the count is the number of rows newly
        // marked, possibly 0.
        val count = database.writableDatabase.update(PTT_CALL_LOG_TABLE, values, "provisioningUser = ? AND seen = 0", arrayOf(owner))
        database.notifyChanged()
        return count
    }

    /** The owner's rows, newest first, read again after every change. */
    fun getAll(owner: String): Flowable<List<PttCallLogEntity>> = database.changes().map { getAllBlocking(owner) }

    fun getAllBlocking(owner: String): List<PttCallLogEntity> =
        database.readableDatabase.query(
            PTT_CALL_LOG_TABLE, null, "provisioningUser = ?", arrayOf(owner), null, null, "createdAt DESC, id DESC"
        ).use { c ->
            val list = ArrayList<PttCallLogEntity>(c.count)
            // A stored type or session name that no longer matches an enum constant makes valueOf
            // throw IllegalArgumentException and fails the whole read.
            while (c.moveToNext()) {
                list.add(
                    PttCallLogEntity(
                        id = c.getLong(c.getColumnIndexOrThrow("id")),
                        provisioningUser = c.getString(c.getColumnIndexOrThrow("provisioningUser")),
                        sessionType = PttSessionType.valueOf(c.getString(c.getColumnIndexOrThrow("sessionType"))),
                        callType = PttCallType.valueOf(c.getString(c.getColumnIndexOrThrow("callType"))),
                        createdAt = c.getLong(c.getColumnIndexOrThrow("createdAt")),
                        remoteId = c.getString(c.getColumnIndexOrThrow("remoteId")),
                        remoteDisplayName = c.getString(c.getColumnIndexOrThrow("remoteDisplayName")),
                        seen = c.getInt(c.getColumnIndexOrThrow("seen")) != 0
                    )
                )
            }
            list
        }
}
