/*
 * Opens the SQLite call log database through SQLiteOpenHelper, builds its three tables when the
 * file is first created, and hands out one DAO of each kind bound to this helper. The DAOs report
 * their writes through notifyChanged. Readers subscribe to changes and read their lists again on
 * each event. create is the only way to get an instance, because the constructor is private; it
 * builds the helper and then runs the migration step with the call log DAO before returning.
 */
package com.lanvino.common.controller.calllog.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogApiDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.migration.CallLogRoomDbMigrationHelper
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

/**
 * The call log database (file "call_logs.db"): the call log, push-to-talk call log and remote
 * sync request tables. Every write tells [changes], so the lists read through the DAOs are
 * read again.
 */
class CallLogDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Serialized so that DAOs writing on different threads can call notifyChanged at the same
     * time; the subject carries no data, only the fact that something changed.
     */
    private val changesSub = PublishSubject.create<Any>().toSerialized()

    /**
     * Each lazy DAO is built once, on the first call of its getter, and every DAO uses this same
     * helper.
     */
    private val callLogDao by lazy { CallLogBaseDao(this) }
    private val apiDao by lazy { CallLogApiDao(this) }
    private val syncDao by lazy { SyncDao(this) }
    private val pttCallLogDao by lazy { PttCallLogDao(this) }

    fun callLogDao(): CallLogBaseDao = callLogDao

    fun apiDao(): CallLogApiDao = apiDao

    fun syncDao(): SyncDao = syncDao

    fun pttCallLogDao(): PttCallLogDao = pttCallLogDao

    /** Emits once now and again after every write. */
    internal fun changes(): Flowable<Any> =
        changesSub.toFlowable(io.reactivex.BackpressureStrategy.LATEST).startWith(Unit)

    /**
     * Called by the DAOs after their writes. Because changes uses LATEST backpressure, a slow
     * reader gets only the newest event of a burst, which is enough since every event just means
     * "read again".
     */
    internal fun notifyChanged() = changesSub.onNext(Unit)

    override fun onConfigure(db: SQLiteDatabase) {
        // Runs for every connection. SQLite leaves foreign keys off unless they are turned on, and
        // without them the ON DELETE CASCADE of the sync table would not remove a deleted call log
        // row's sync requests.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Every column is NOT NULL, and booleans are stored as INTEGER 0 or 1, so an insert must
        // give each field a value.
        db.execSQL(
            "CREATE TABLE $CALL_LOG_TABLE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "number TEXT NOT NULL, callType TEXT NOT NULL, date INTEGER NOT NULL, " +
                    "durationSeconds INTEGER NOT NULL, provisioningUser TEXT NOT NULL, " +
                    "accountId INTEGER NOT NULL, accountUsername TEXT NOT NULL, accountDomain TEXT NOT NULL, " +
                    "remoteDomain TEXT NOT NULL, remoteName TEXT NOT NULL, recordFileName TEXT NOT NULL, " +
                    "forwardedTo TEXT NOT NULL, hostedCollab INTEGER NOT NULL, externalId TEXT NOT NULL, " +
                    "unread INTEGER NOT NULL, uniqueId TEXT NOT NULL, serverId INTEGER NOT NULL, " +
                    "syncRevision INTEGER NOT NULL, deviceName TEXT NOT NULL, deleted INTEGER NOT NULL, " +
                    "videoCall INTEGER NOT NULL)"
        )
        // Each sync request points at a call log row by callLogId; deleting that row deletes its
        // requests through the cascade.
        db.execSQL(
            "CREATE TABLE $SYNC_TABLE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "callLogId INTEGER NOT NULL REFERENCES $CALL_LOG_TABLE(id) ON DELETE CASCADE, " +
                    "action TEXT NOT NULL, requestId INTEGER NOT NULL, tryCount INTEGER NOT NULL)"
        )
        // The push-to-talk log has no key to the call log table, so deletes in one never touch the
        // other.
        db.execSQL(
            "CREATE TABLE $PTT_CALL_LOG_TABLE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "provisioningUser TEXT NOT NULL, sessionType TEXT NOT NULL, callType TEXT NOT NULL, " +
                    "createdAt INTEGER NOT NULL, remoteId TEXT NOT NULL, remoteDisplayName TEXT NOT NULL, " +
                    "seen INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only one version so far.
    }

    companion object {
        private const val DB_NAME = "call_logs.db"
        private const val DB_VERSION = 1
        internal const val CALL_LOG_TABLE = "call_logs"
        internal const val SYNC_TABLE = "sync_requests"
        internal const val PTT_CALL_LOG_TABLE = "ptt_call_logs"

        /** Opens the database and moves the call logs of the old database file into it. */
        @JvmStatic
        fun create(context: Context, settings: Settings): CallLogDatabase {
            // SQLiteOpenHelper opens no file here; the file is opened when a database is first
            // asked for, for example by a DAO.
            val db = CallLogDatabase(context)
            // The migration step gets this instance's call log DAO and the settings before the
            // instance is handed back to the caller.
            CallLogRoomDbMigrationHelper.tryToMigrateFromOldDatabaseIfNecessary(context, db.callLogDao(), settings)
            return db
        }
    }
}
