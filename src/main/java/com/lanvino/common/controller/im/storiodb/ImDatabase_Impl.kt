/*
 * Stores one-on-one conversations, their messages, name/value metadata and sync requests in a
 * hand-written Room database at schema version 6, with every SQL statement run through one shared
 * DaoSupport. createOpenHelper hands DaoSupport the version, hash, table list and CREATE
 * statements, and keeps the opened database in mDatabase before starting the invalidation tracker.
 * Rows are converted by the private toValues/toMessage/toConversation helpers, which must name
 * exactly the columns created below. List-valued SQL filters get their placeholders from
 * placeholders(n), and args flattens the bind values in the same order. Each flowable or single
 * passes its query as a block to DaoSupport, and the flowables also pass the tables they read.
 */
package com.lanvino.common.controller.im.storiodb

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.lanvino.common.controller.im.roomdb.DaoSupport
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.bool
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.clearTables
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.int
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.long
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.placeholders
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.str
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.strOrNull
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * The implementation of [ImDatabase] that Room's builder looks up by name: the schema of version 6
 * (the one the migrations lead to) and the data access objects.
 */
class ImDatabase_Impl : ImDatabase() {

    /**
     * Built on first use and then shared by all three DAO implementations, so every query goes
     * through the same DaoSupport on this database.
     */
    private val support by lazy { DaoSupport(this) }

    /**
     * Each DAO is created lazily on first access and kept afterwards, so repeated reads of these
     * properties return the same instance.
     */
    override val conversationDao: ImConversationDao by lazy { ConversationDaoImpl(support) }
    override val messageDao: InstantMessageDao by lazy { MessageDaoImpl(support) }
    override val imMetaDao: ImMetaDao by lazy { MetaDaoImpl(support) }
    /**
     * The anonymous object overrides nothing, so every call goes to ImSyncDao's default bodies,
     * and nothing here reads or writes sync_requests.
     */
    override val syncDao: ImSyncDao by lazy { object : ImSyncDao {} }

    /**
     * The first block stores the opened database in mDatabase and then initialises the
     * invalidation tracker, in that order. The trailing block holds the CREATE statements. They
     * use IF NOT EXISTS, so running them against a file that already has these tables changes
     * nothing.
     */
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper =
        DaoSupport.openHelper(config, 6, IDENTITY_HASH, TABLES, { mDatabase = it; internalInitInvalidationTracker(it) }) { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS `Messages` (`_id` INTEGER PRIMARY KEY, `conversationId` INTEGER NOT NULL, " +
                    "`status` INTEGER NOT NULL, `time` INTEGER NOT NULL, `modTime` INTEGER NOT NULL, `message` TEXT NOT NULL, " +
                    "`externalId` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `error` INTEGER NOT NULL, `serverId` INTEGER NOT NULL, " +
                    "`xmppThreadId` TEXT, `syncRev` INTEGER NOT NULL, `remoteAddress` TEXT NOT NULL, `fileTransferState` INTEGER NOT NULL, " +
                    "`filePath` TEXT, `fileSize` INTEGER NOT NULL, `swiped` INTEGER NOT NULL, `isFileUpload` INTEGER NOT NULL DEFAULT 0)")
            // This index serves the message queries that filter on conversationId and sort by
            // time.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_Messages_conversationId_time` ON `Messages` (`conversationId`, `time`)")
            // Conversations.deleted is written from ImConversationData.isDeleted. participants and
            // remoteKey are the text columns that the lookups below match exactly.
            db.execSQL("CREATE TABLE IF NOT EXISTS `Conversations` (`_id` INTEGER PRIMARY KEY, `type` INTEGER NOT NULL, " +
                    "`participants` TEXT NOT NULL, `displayName` TEXT NOT NULL, `contactId` INTEGER NOT NULL, `accountId` TEXT NOT NULL, " +
                    "`modTime` INTEGER NOT NULL, `remoteKey` TEXT NOT NULL, `deleted` INTEGER NOT NULL)")
            // Free-form Name/Value pairs, read back only by an exact match on both columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS `im_meta` (`_id` INTEGER PRIMARY KEY, `Name` TEXT NOT NULL, `Value` TEXT NOT NULL)")
            // sync_requests is the only table whose id is declared NOT NULL.
            db.execSQL("CREATE TABLE IF NOT EXISTS `sync_requests` (`id` INTEGER PRIMARY KEY NOT NULL, `record_id` INTEGER NOT NULL, " +
                    "`request_id` INTEGER NOT NULL, `record_type` TEXT NOT NULL, `request_type` TEXT NOT NULL, `try_count` INTEGER NOT NULL)")
        }

    /**
     * Tracks the four TABLES with empty shadow-table and view maps. A table that is left out of
     * TABLES is not watched.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), *TABLES)

    /**
     * Empties the same four tables that the tracker watches.
     */
    override fun clearAllTables() = clearTables(TABLES)

    private companion object {
        // This one list drives the open helper, the invalidation tracker and clearAllTables, so a
        // new table has to be added here as well as to the CREATE statements.
        val TABLES = arrayOf("Messages", "Conversations", "im_meta", "sync_requests")
        // Passed to DaoSupport.openHelper together with version 6.
        const val IDENTITY_HASH = "im-database-6"
    }
}

/**
 * Writes every column, _id included, so update() replaces the whole row and not just the changed
 * fields. Each key must match a column name in the Messages CREATE statement.
 */
private fun InstantMessageData.toValues() = ContentValues().apply {
    put("_id", id)
    put("conversationId", conversationId)
    put("status", status)
    put("time", time)
    put("modTime", modTime)
    put("message", message)
    put("externalId", externalId)
    put("deleted", deleted)
    put("error", error)
    put("serverId", serverId)
    put("xmppThreadId", xmppThreadId)
    put("syncRev", syncRev)
    put("remoteAddress", remoteAddress)
    put("fileTransferState", fileTransferState)
    put("filePath", filePath)
    put("fileSize", fileSize)
    put("swiped", swiped)
    put("isFileUpload", isFileUpload)
}

/**
 * Columns are read by name, so SELECT * works whatever the column order. Only xmppThreadId and
 * filePath are nullable, so only those two use strOrNull.
 */
private fun Cursor.toMessage() = InstantMessageData().also {
    it.id = long("_id")
    it.conversationId = long("conversationId")
    it.status = int("status")
    it.time = long("time")
    it.modTime = long("modTime")
    it.message = str("message")
    it.externalId = str("externalId")
    it.deleted = bool("deleted")
    it.error = int("error")
    it.serverId = long("serverId")
    it.xmppThreadId = strOrNull("xmppThreadId")
    it.syncRev = long("syncRev")
    it.remoteAddress = str("remoteAddress")
    it.fileTransferState = int("fileTransferState")
    it.filePath = strOrNull("filePath")
    it.fileSize = long("fileSize")
    it.swiped = bool("swiped")
    it.isFileUpload = bool("isFileUpload")
}

/**
 * The property isDeleted is stored in the column deleted. All nine columns are written on every
 * insert and update.
 */
private fun ImConversationData.toValues() = ContentValues().apply {
    put("_id", id)
    put("type", type)
    put("participants", participants)
    put("displayName", displayName)
    put("contactId", contactId)
    put("accountId", accountId)
    put("modTime", modTime)
    put("remoteKey", remoteKey)
    put("deleted", isDeleted)
}

/**
 * The reverse of ConversationData.toValues. contactId is read as an Int even though the column is
 * INTEGER.
 */
private fun Cursor.toConversation() = ImConversationData().also {
    it.id = long("_id")
    it.type = int("type")
    it.participants = str("participants")
    it.displayName = str("displayName")
    it.contactId = int("contactId")
    it.accountId = str("accountId")
    it.modTime = long("modTime")
    it.remoteKey = str("remoteKey")
    it.isDeleted = bool("deleted")
}

/**
 * Boxes each Int into a bind argument. It is used only where an IntArray is the sole argument, in
 * getUnfinishedFileTransfers.
 */
private fun ints(values: IntArray): Array<Any?> = values.map { it as Any? }.toTypedArray()

/** The bind arguments in order; the values of an IntArray each take one place. */
private fun args(vararg parts: Any?): Array<Any?> =
    parts.flatMap { if (it is IntArray) it.toList() else listOf(it) }.toTypedArray()

/**
 * tables lists both Conversations and Messages because trackAllConversationChanges joins them.
 */
private class ConversationDaoImpl(private val db: DaoSupport) : ImConversationDao {
    private val tables = arrayOf("Conversations", "Messages")

    // With CONFLICT_ABORT, an insert whose _id already exists fails instead of replacing the row.
    override fun insert(imConversationData: ImConversationData): Long =
        db.insert("Conversations", imConversationData.toValues(), SQLiteDatabase.CONFLICT_ABORT)

    // Matches the row by _id and returns the number of rows updated, which is 0 when that id is
    // missing.
    override fun update(item: ImConversationData): Int =
        db.update("Conversations", item.toValues(), SQLiteDatabase.CONFLICT_ABORT, "_id = ?", arrayOf(item.id))

    override fun delete(item: ImConversationData): Int = db.delete("Conversations", "_id = ?", arrayOf(item.id))

    override fun getAll(): List<ImConversationData> = db.query("SELECT * FROM Conversations", arrayOf()) { it.toConversation() }

    // The inner join leaves out conversations that have no messages. Results are ordered by each
    // conversation's newest message modTime. For example, if A's latest message has modTime 500
    // and B's has 900, B comes first.
    override fun getAllImConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData> =
        db.query("SELECT Conversations.* FROM Conversations, Messages WHERE Conversations._id = Messages.conversationId AND " +
                "Conversations.type IN (?, ?) GROUP BY Conversations._id ORDER BY MAX(Messages.modTime) DESC",
            arrayOf(chatTypeId1, chatTypeId2)) { it.toConversation() }

    // Messages with status 1, 3 or 5 are dropped before grouping. They neither count toward
    // MAX(modTime), and a conversation whose messages all have those statuses does not appear at
    // all.
    override fun getAllSmsConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData> =
        db.query("SELECT Conversations.* FROM Conversations, Messages WHERE Conversations._id = Messages.conversationId AND " +
                "Conversations.type IN (?, ?) AND Messages.status NOT IN (1,3,5) GROUP BY Conversations._id ORDER BY MAX(Messages.modTime) DESC",
            arrayOf(chatTypeId1, chatTypeId2)) { it.toConversation() }

    override fun getById(id: Long): ImConversationData? =
        db.queryOne("SELECT * FROM Conversations WHERE _id LIKE ?", arrayOf(id)) { it.toConversation() }

    override fun getAllConversationsByType(type: Int): List<ImConversationData> =
        db.query("SELECT * FROM Conversations WHERE type = ?", arrayOf(type)) { it.toConversation() }

    // IN with a single placeholder acts as an equality test on type.
    override fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData? =
        db.queryOne("SELECT * FROM Conversations WHERE remoteKey = ? AND type IN (?)", arrayOf(remoteKey, sessionType)) { it.toConversation() }

    override fun getConversationByParticipants(participants: String): ImConversationData? =
        db.queryOne("SELECT * FROM Conversations WHERE participants = ?", arrayOf(participants)) { it.toConversation() }

    // Types 6, 14 and 16 are the ChatType ids of SIP, XMPP and SMS. The list is capped at 100 ids.
    override fun getConversationIdsFlowable(): Flowable<List<Long>> = db.flowable(arrayOf("Conversations")) {
        db.query("SELECT DISTINCT _id FROM Conversations WHERE type in (6, 14, 16) LIMIT 100 ", arrayOf()) { it.getLong(0) }
    }

    // queryOne keeps a single row, so each emission is the type of whichever grouped conversation
    // the query returns first, not a count or a list.
    override fun trackAllConversationChanges(): Flowable<Int> = db.flowable(tables) {
        db.queryOne("SELECT DISTINCT type FROM Conversations c, Messages m WHERE c._id = m.conversationId GROUP BY c._id",
            arrayOf()) { it.getInt(0) }
    }
}

private class MessageDaoImpl(private val db: DaoSupport) : InstantMessageDao {
    private val messages = arrayOf("Messages")

    /**
     * All inserts run inside one db.transaction, and the returned ids follow the order of the
     * input list.
     */
    override fun insert(item: List<InstantMessageData>): List<Long> = db.transaction { item.map { insert(it) } }

    override fun insert(item: InstantMessageData): Long =
        db.insert("Messages", item.toValues(), SQLiteDatabase.CONFLICT_ABORT)

    override fun update(item: InstantMessageData): Int =
        db.update("Messages", item.toValues(), SQLiteDatabase.CONFLICT_ABORT, "_id = ?", arrayOf(item.id))

    /**
     * Returns the total number of rows changed by the per-item updates, which run in one
     * transaction.
     */
    override fun update(item: List<InstantMessageData>): Int = db.transaction { item.sumOf { update(it) } }

    override fun delete(item: InstantMessageData): Int = db.delete("Messages", "_id = ?", arrayOf(item.id))

    override fun delete(items: List<InstantMessageData>): Int = db.transaction { items.sumOf { delete(it) } }

    /**
     * Removes the conversation's messages only. The row in Conversations stays.
     */
    override fun deleteMessagesForConversation(conversationId: Long) {
        db.execute("DELETE FROM Messages WHERE conversationId = ?", arrayOf(conversationId))
    }

    override fun getById(id: Long): InstantMessageData? =
        db.queryOne("SELECT * FROM Messages WHERE _id = ?", arrayOf(id)) { it.toMessage() }

    /**
     * Selects rows whose serverId is 0. IN with one placeholder matches a single deleted value.
     * Newest messages come first.
     */
    override fun getAllMessagesForConversationIsNotSync(conversationId: Long, deleted: Int): List<InstantMessageData> =
        db.query("SELECT * FROM Messages WHERE conversationId = ? AND deleted IN (?) AND serverId=0  ORDER BY time DESC",
            arrayOf(conversationId, deleted)) { it.toMessage() }

    /**
     * serverId must be strictly greater than the given value, so passing 0 returns every message
     * that has a server id.
     */
    override fun getAllMessagesForConversationIsSync(conversationId: Long, deleted: Int, serverId: Int): List<InstantMessageData> =
        db.query("SELECT * FROM Messages WHERE conversationId = ? AND deleted IN (?) AND serverId > ? ORDER BY time DESC",
            arrayOf(conversationId, deleted, serverId)) { it.toMessage() }

    /**
     * The arguments are bound as quantity and then offset, to match LIMIT ? OFFSET ?. Newest
     * messages come first. For example, quantity 20 and offset 40 return the 41st to 60th newest
     * messages.
     */
    override fun getNMessageWithOffsetForConversation(conversationId: Long, deleted: Int, offset: Int, quantity: Int): List<InstantMessageData> =
        db.query("SELECT * FROM Messages WHERE conversationId = ? AND deleted IN (?) ORDER BY time DESC LIMIT ? OFFSET ?",
            arrayOf(conversationId, deleted, quantity, offset)) { it.toMessage() }

    /**
     * Returns the newest message with the given deleted flag whose status differs from the
     * excluded one.
     */
    override fun getLastMessageForConversation(conversationId: Long, deleted: Int, status: Int): InstantMessageData? =
        db.queryOne("SELECT * FROM Messages WHERE conversationId = ? AND deleted = ? AND status != ? ORDER BY time DESC LIMIT 1",
            arrayOf(conversationId, deleted, status)) { it.toMessage() }

    /**
     * Unlike the method above, this does not filter on deleted, and it only considers messages
     * with serverId > 0.
     */
    override fun getLastMessageForConversation2(conversationId: Long, status: Int): InstantMessageData? =
        db.queryOne("SELECT * FROM Messages WHERE conversationId = ? AND status != ? AND serverId > 0 ORDER BY time DESC LIMIT 1",
            arrayOf(conversationId, status)) { it.toMessage() }

    /**
     * Orders by serverId rather than time, so it returns the message the server numbered last.
     */
    override fun getLatestSyncedMessageForConversation(conversationId: Long): InstantMessageData? =
        db.queryOne("SELECT * FROM Messages WHERE conversationId = ? AND deleted = 0 AND serverId > 0 ORDER BY serverId DESC LIMIT 1",
            arrayOf(conversationId)) { it.toMessage() }

    override fun getMessageByExternalId(externalId: String): InstantMessageData? =
        db.queryOne("SELECT * FROM Messages WHERE externalId = ?", arrayOf(externalId)) { it.toMessage() }

    override fun getMessageByServerId(serverId: Long): InstantMessageData? =
        db.queryOne("SELECT * FROM Messages WHERE serverId = ?", arrayOf(serverId)) { it.toMessage() }

    /**
     * args puts the statuses first and conversationId last, matching the SQL. For example,
     * statuses [4, 7] for conversation 9 bind as 4, 7, 9 against IN (?, ?) AND conversationId = ?.
     */
    override fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long, errorStatusArray: IntArray): List<InstantMessageData> =
        db.query("SELECT * FROM Messages WHERE status IN (${placeholders(errorStatusArray.size)}) AND conversationId = ?",
            args(errorStatusArray, conversationId)) { it.toMessage() }

    /**
     * The bind order is statuses, then deleted, then conversationTypes, the same order as the
     * placeholders. For example, 2 statuses and 3 types give 6 arguments.
     */
    override fun getNumberOfMessages(conversationTypes: IntArray, statuses: IntArray, deleted: Int): Int =
        db.queryInt("SELECT COUNT(*) FROM Messages WHERE status IN (${placeholders(statuses.size)}) AND deleted = ? AND conversationId IN " +
                "(SELECT _id FROM Conversations WHERE type IN (${placeholders(conversationTypes.size)}))",
            args(statuses, deleted, conversationTypes))

    override fun getNumberOfUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, deleted: Int): Int =
        db.queryInt("SELECT COUNT(*) FROM Messages WHERE status IN (${placeholders(statuses.size)}) AND conversationId = ? AND deleted = ?",
            args(statuses, conversationId, deleted))

    /**
     * Here conversationId and deleted come before the statuses because the SQL names them first.
     * Results run oldest first.
     */
    override fun getUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, deleted: Int): List<InstantMessageData> =
        db.query("SELECT * FROM Messages WHERE conversationId = ? AND deleted = ? AND status IN (${placeholders(statuses.size)}) ORDER BY time",
            args(conversationId, deleted, statuses)) { it.toMessage() }

    override fun getUnfinishedFileTransfers(statuses: IntArray): List<InstantMessageData> =
        db.query("SELECT * FROM Messages WHERE fileTransferState IN (${placeholders(statuses.size)})", ints(statuses)) { it.toMessage() }

    /**
     * The query runs inside db.single, and swiped must equal the given value exactly.
     */
    override fun getUnreadMessagesNotSwiped(statuses: IntArray, swiped: Int, deleted: Int): Single<List<InstantMessageData>> = db.single {
        db.query("SELECT * FROM Messages WHERE status IN (${placeholders(statuses.size)}) AND swiped = ? AND deleted IN (?)",
            args(statuses, swiped, deleted)) { it.toMessage() }
    }

    /**
     * Only messages that have a server id (serverId > 0) are counted as unread here.
     */
    override fun getUnreadMessages(statuses: IntArray, deleted: Int): Single<List<InstantMessageData>> = db.single {
        db.query("SELECT * FROM Messages WHERE status IN (${placeholders(statuses.size)})  AND serverId > 0 AND deleted IN (?)",
            args(statuses, deleted)) { it.toMessage() }
    }

    /**
     * Only rows whose status is exactly the given status are changed. Rows with any other status
     * keep it.
     */
    override fun markMessagesInConversationRead(conversationId: Long, status: Int, statusToSet: Int) {
        db.execute("UPDATE Messages SET status = ? WHERE status = ? AND conversationId = ?", arrayOf(statusToSet, status, conversationId))
    }

    /**
     * The statuses, swiped and then the conversation types are bound in the order their
     * placeholders appear.
     */
    override fun getUnreadIMsNotSwiped(conversationTypes: IntArray, statuses: IntArray, swiped: Int): Single<List<InstantMessageData>> = db.single {
        db.query("SELECT * FROM Messages WHERE status IN (${placeholders(statuses.size)}) AND swiped = ? AND conversationId IN " +
                "(SELECT _id FROM Conversations WHERE type IN (${placeholders(conversationTypes.size)}) ORDER BY modTime)",
            args(statuses, swiped, conversationTypes)) { it.toMessage() }
    }

    /**
     * The inner query counts matching messages per conversation, and the outer SUM adds those
     * counts. For example, 2 and 3 give 5. The map turns Flowable<Int> into the declared
     * Flowable<Int?>.
     */
    override fun getFlowableThreadCountBy(conversationTypes: IntArray, statuses: IntArray): Flowable<Int?> =
        db.flowable<Int>(arrayOf("Messages", "Conversations")) {
            db.queryInt("SELECT DISTINCT SUM(conv.count) FROM (SELECT conversationId, COUNT(1) AS count FROM Messages WHERE status IN " +
                    "(${placeholders(statuses.size)}) AND conversationId IN (SELECT _id FROM Conversations WHERE type IN " +
                    "(${placeholders(conversationTypes.size)}) ORDER BY modTime) GROUP BY conversationId) conv",
                args(statuses, conversationTypes))
        }.map { it }

    /**
     * The swiped = 0 condition limits the update to messages that are not swiped yet.
     */
    override fun markConversationSwiped(conversationId: Long) {
        db.execute("UPDATE Messages SET swiped = 1 WHERE conversationId = ? AND swiped = 0", arrayOf(conversationId))
    }

    /**
     * Like trackAllConversationChanges, each emission is a single conversationId taken from the
     * first row, not a list of ids.
     */
    override fun trackAllMessageChanges(): Flowable<Int> = db.flowable(messages) {
        db.queryOne("SELECT DISTINCT conversationId FROM Messages GROUP BY conversationId", arrayOf()) { it.getInt(0) }
    }
}

/**
 * Looks up a metadata row only when both its name and its value match.
 */
private class MetaDaoImpl(private val db: DaoSupport) : ImMetaDao {
    override fun getMetaData(name: String, value: String): ImMetaData? =
        db.queryOne("SELECT * FROM im_meta WHERE Name = ? AND Value = ?", arrayOf(name, value)) { c ->
            ImMetaData(c.str("Name"), c.str("Value")).also { it.id = c.long("_id") }
        }

    /**
     * Uses CONFLICT_ABORT, so inserting an existing _id fails instead of overwriting the row.
     */
    override fun insert(item: ImMetaData): Long = db.insert("im_meta", ContentValues().apply {
        put("_id", item.id)
        put("Name", item.name)
        put("Value", item.value)
    }, SQLiteDatabase.CONFLICT_ABORT)
}
