/*
 * Room database holding messages, conversations, im_meta and sync requests at schema version 6.
 * The companion keeps at most one open instance, bound to one owner, and each owner gets its own
 * database file. Asking for a different owner closes the current instance before it builds the
 * next one. Opening an older file runs the chained migrations 1→2 through 5→6.
 */
package com.lanvino.common.controller.im.storiodb

import android.content.Context
import android.text.TextUtils

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import com.lanvino.common.controller.im.storiodb.sync.ImSyncRequestData
import com.lanvino.common.kotlin.addMigrationsList
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

@Database(entities = [
	InstantMessageData::class,
	ImConversationData::class,
	ImMetaData::class,
	ImSyncRequestData::class
], version = 6)
abstract class ImDatabase : RoomDatabase() {

	/**
	 * Room generates these four DAOs, and each one works against this database instance.
	 */
	abstract val conversationDao: ImConversationDao
	abstract val messageDao: InstantMessageDao
	abstract val imMetaDao: ImMetaDao
	abstract val syncDao: ImSyncDao

	companion object {

		/**
		 * Only %s is replaced, so the braces stay in the name: owner "u1" gives "messages{u1}.db".
		 */
		private const val DB_NAME = "messages{%s}.db"

		/**
		 * The single shared instance; it is only replaced together with currentOwner, inside
		 * buildDb.
		 */
		private var instance: ImDatabase? = null
		/**
		 * It starts empty, so the first get with an empty owner takes the same-owner branch and
		 * builds the database because instance is null.
		 */
		private var currentOwner = ""

		/**
		 * A matching owner reuses the instance or builds it lazily. Any other owner closes the
		 * open instance first, so this holder never keeps two databases open at once.
		 */
		@Synchronized
		operator fun get(context: Context, owner: String): ImDatabase {
			return when (currentOwner) {
				owner -> instance ?: buildDb(context, owner)
				else -> {
					instance?.close()
					buildDb(context, owner)
				}
			}
		}

		/**
		 * Instance and owner are set together under the lock; the owner check in get holds the same
		 * lock.
		 */
		private fun buildDb(context: Context, owner: String): ImDatabase {
			// This locks the companion object, the same monitor @Synchronized uses on get, and the
			// lock is reentrant, so calling it from get cannot deadlock.
			return synchronized(this) {
				val database = create(context, owner)
				instance = database
				currentOwner = owner
				database
			}
		}

		/**
		 * allowMainThreadQueries lets DAO calls run on the UI thread. If the migration list has no
		 * path from the file's version to 6, Room throws when it opens the file.
		 */
		private fun create(context: Context, owner: String) = Room.databaseBuilder(
			context,
			ImDatabase::class.java,
			getDbName(owner)
		)
            .openHelperFactory(Factories.getDBFactory().sqLiteOpenHelperFactory)
            .allowMainThreadQueries()
            .addMigrationsList(getAllMigrations())
			.build()

		/**
		 * An empty owner cuts DB_NAME at "{" and gives "messages.db"; any other owner gives
		 * "messages{owner}.db".
		 */
		private fun getDbName(owner: String): String {
			return if (TextUtils.isEmpty(owner)) {
				val name = DB_NAME.substring(0, DB_NAME.indexOf("{"))
				"$name.db"

			} else {
				String.format(DB_NAME, owner)
			}
		}

		fun getAllMigrations(): List<Migration> {
			return listOf(
				MIGRATION_1_2,
				MIGRATION_2_3,
				MIGRATION_3_4,
				MIGRATION_4_5,
				MIGRATION_5_6,
			)
		}

		//region Migrations
		private val MIGRATION_1_2 = object : Migration(1, 2) {
			override fun migrate(database: SupportSQLiteDatabase) {
				Log.d(TAG, "Start.")

				// Name is unique with ON CONFLICT REPLACE, so a plain insert with an existing Name
				// replaces that row, and Value must also be unique. IF NOT EXISTS keeps a rerun
				// from failing.
				val sql = "\n                    CREATE TABLE IF NOT EXISTS im_meta(\n"                      +
						  "                      _id INTEGER PRIMARY KEY,\n"                              +
						  "                      Name TEXT NOT NULL ON CONFLICT ABORT, \n"                +
						  "                      Value TEXT NOT NULL UNIQUE, \n"                          +
						  "                      CONSTRAINT ImMetaNameConstraint UNIQUE(Name) ON CONFLICT REPLACE)\n" +

						  "                      ";
				database.execSQL(sql)

				Log.d(TAG, "End.")
			}
		}

		private val MIGRATION_2_3 = object : Migration(2, 3) {
			override fun migrate(database: SupportSQLiteDatabase) {
				Log.d(TAG, "Start.")

				// Existing rows get swiped = 0 from the default.
				val sql: String = "ALTER TABLE Messages ADD COLUMN swiped INTEGER DEFAULT 0"
				database.execSQL(sql)

				Log.d(TAG, "End.")
			}
		}

		private val MIGRATION_3_4 = object : Migration(3, 4) {
			override fun migrate(database: SupportSQLiteDatabase) {
				Log.d(TAG, "Create new table.")
				// NULL syncRev values must be set to 0 first, because new_Messages declares
				// syncRev NOT NULL and the copy below would fail on them.
				database.execSQL("""
                   UPDATE Messages
                   SET syncRev = 0
                   WHERE syncRev IS NULL
                """)

				// SQLite cannot change column constraints in place, so the table is created anew,
				// filled, the old one dropped and the new one renamed. Columns and NOT NULL flags
				// must match what Room expects for the Messages entity, because Room checks the
				// table after migrating.
				database.execSQL("""CREATE TABLE new_Messages (
                        _id INTEGER PRIMARY KEY NOT NULL,
                        conversationId INTEGER NOT NULL, 
                        status INTEGER NOT NULL, 
                        time INTEGER NOT NULL,
                        modTime INTEGER NOT NULL, 
                        message TEXT NOT NULL, 
                        externalId TEXT NOT NULL, 
                        deleted INTEGER NOT NULL, 
                        error INTEGER NOT NULL, 
                        serverId INTEGER NOT NULL,
                        xmppThreadId TEXT,
                        syncRev INTEGER NOT NULL,
                        remoteAddress TEXT NOT NULL,
                        fileTransferState INTEGER NOT NULL,
                        filePath TEXT, 
                        fileSize INTEGER NOT NULL,
                        swiped INTEGER NOT NULL)""")

				Log.d(TAG, "Move data.")
				database.execSQL("""
INSERT INTO new_Messages (_id, conversationId, status, time, modTime, message, externalId, deleted, error, serverId, xmppThreadId, 
  syncRev, remoteAddress, fileTransferState, filePath, fileSize, swiped) 
SELECT                    _id, conversationId, status, time, modTime, message, externalId, deleted, error, serverId, xmppThreadId, 
  syncRev, remoteAddress, fileTransferState, filePath, fileSize, swiped FROM Messages""")

				Log.d(TAG, "Drop old table.")
				database.execSQL("DROP TABLE Messages")

				Log.d(TAG, "Rename table.")
				database.execSQL("ALTER TABLE new_Messages RENAME TO Messages")

				Log.d(TAG, "Creating messages index.")
				// Dropping the old table also dropped its indexes, so the index on
				// (conversationId, time) is created again on the renamed table.
				database.execSQL("CREATE INDEX IF NOT EXISTS index_Messages_conversationId_time ON Messages (conversationId, time)")

				Log.d(TAG, "End.")
			}
		}

		private val MIGRATION_4_5 = object : Migration(4, 5) {
			override fun migrate(database: SupportSQLiteDatabase) {
				Log.d(TAG, "Migration 4 -> 5 started")
				// Creates the table backing ImSyncRequestData; it starts empty, so no data is
				// moved.
				database.execSQL("""
                   CREATE TABLE sync_requests (
                    id INTEGER PRIMARY KEY NOT NULL,
                    record_id INTEGER NOT NULL,
                    request_id INTEGER NOT NULL,
                    record_type TEXT NOT NULL,
                    request_type TEXT NOT NULL,
                    try_count INTEGER NOT NULL
                   )
                """)
				Log.d(TAG, "Migration executed successful")
			}
		}

		private val MIGRATION_5_6 = object : Migration(5, 6) {
			override fun migrate(database: SupportSQLiteDatabase) {
				Log.d(TAG, "Migration 5 -> 6 started")
				// SQLite needs a non-null default to add a NOT NULL column; existing rows get 0.
				database.execSQL("ALTER TABLE Messages ADD COLUMN isFileUpload INTEGER DEFAULT 0 NOT NULL")
				Log.d(TAG, "Migration executed successfully.")
			}
		}
		//endregion
	}
}
