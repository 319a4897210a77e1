/*
 * Opens the old call log database file read-only, reads every row of its call log table sorted by
 * the dtime column, and turns each row into a CallLogParcel. The two Cursor helpers read a column
 * missing from the table as null for text and 0 for numbers; dtime is the exception and must
 * exist. The cursor is closed by use and the database by finally, whether reading succeeds or
 * throws.
 */
package com.lanvino.common.controller.commlog.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Reads the call logs of the old communication log database file (camm_logs_6.db), for their
 * move into the call log database.
 */
object CallLogDbMigrationHelper {
    private const val DB_NAME = "camm_logs_6.db"
    private const val TABLE = "call_logs"

    /**
     * One row of the old call log. callStatus: 0 incoming, 1 outgoing, 2 missed, 3 conference;
     * account is "SipAddress_Id"; newLog is 1 for an unseen call.
     */
    data class CallLogParcel(
        val account: String?,
        val number: String?,
        val callStatus: Int,
        val dtime: Long,
        val duration: Int,
        val user: String?,
        val accUsername: String?,
        val accDomain: String?,
        val remoteAccHost: String?,
        val name: String?,
        val remoteName: String?,
        val recordingFile: String?,
        val forwardedTo: String?,
        val newLog: Int
    )

    /** Every row of the old call log table, oldest first. */
    @JvmStatic
    fun migrateCallLogRead(context: Context): List<CallLogParcel> {
        /**
         * getDatabasePath only builds the path inside the app's database directory. Opening
         * read-only without a create flag throws when the file is absent, and this happens before
         * the try, so a caller must handle a missing old file.
         */
        val path = context.getDatabasePath(DB_NAME).path
        val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            // Null projection, selection and grouping arguments select every column of every row;
            // the last argument sorts ascending by dtime.
            return db.query(TABLE, null, null, null, null, null, "dtime").use { c ->
                val list = ArrayList<CallLogParcel>(c.count)
                while (c.moveToNext()) {
                    list.add(
                        CallLogParcel(
                            account = c.str("account"),
                            number = c.str("number"),
                            callStatus = c.int("callStatus"),
                            dtime = c.getLong(c.getColumnIndexOrThrow("dtime")),
                            duration = c.int("duration"),
                            user = c.str("user"),
                            accUsername = c.str("accUsername"),
                            accDomain = c.str("accDomain"),
                            remoteAccHost = c.str("remoteAccHost"),
                            name = c.str("name"),
                            remoteName = c.str("remoteName"),
                            recordingFile = c.str("recordingFile"),
                            forwardedTo = c.str("forwardedTo"),
                            newLog = c.int("newLog")
                        )
                    )
                }
                list
            }
        } finally {
            db.close()
        }
    }

    /**
     * getColumnIndex returns -1 for a column the table lacks, so an older schema without that
     * column yields null here instead of throwing.
     */
    private fun Cursor.str(column: String): String? {
        val index = getColumnIndex(column)
        return if (index < 0) null else getString(index)
    }

    /**
     * A missing column reads as 0, so a table without callStatus or newLog gives 0 for those
     * fields.
     */
    private fun Cursor.int(column: String): Int {
        val index = getColumnIndex(column)
        return if (index < 0) 0 else getInt(index)
    }
}
