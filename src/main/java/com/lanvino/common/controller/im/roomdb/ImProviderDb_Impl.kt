/*
 * Stores chat rooms and messages in three SQLite tables: rooms, messages, and a cross-reference
 * that links messages to rooms. Room's generated code is replaced here by hand-written code. The
 * open helper creates the tables, and two private DAOs turn entities into ContentValues through
 * toValues and turn cursor rows back into entities through toChatRoom and toMessage. All SQL goes
 * through a single shared DaoSupport, so every write runs in a transaction. The invalidation
 * tracker watches the same three tables, and the flowable queries re-read whenever a write touches
 * their tables.
 */
package com.lanvino.common.controller.im.roomdb

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.bool
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.clearTables
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.int
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.long
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.placeholders
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.str
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.strOrNull
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.roomdb.entities.RoomMessageCrossRef
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/** The implementation of [ImProviderDb] that Room's builder looks up by name. */
class ImProviderDb_Impl : ImProviderDb() {

    /**
     * Lazy, so the support object is only built on first use and not while the database object is
     * still being constructed; both DAOs share this one instance.
     */
    private val support by lazy { DaoSupport(this) }
    private val chatRoomDao by lazy { ChatRoomDaoImpl(support) }
    private val messageDao by lazy { MessageDaoImpl(support) }

    /**
     * Each call returns the same lazily built DAO.
     */
    override fun chatRoomDao(): ChatRoomDao = chatRoomDao

    override fun messageDao(): MessageDao = messageDao

    /**
     * Version 1 and IDENTITY_HASH go to RoomOpenHelper. Once the database is open, the first
     * lambda stores it in mDatabase and sets up the invalidation tracker; this must happen before
     * any flowable observer can get change notifications. The create lambda runs when the file is
     * new and again after a destructive migration has dropped TABLES.
     */
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper =
        DaoSupport.openHelper(config, 1, IDENTITY_HASH, TABLES, { mDatabase = it; internalInitInvalidationTracker(it) }) { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS `ChatRoom_Table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`type` INTEGER NOT NULL, `roomKey` TEXT NOT NULL, `accountId` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                    "`description` TEXT NOT NULL, `topic` TEXT, `nickname` TEXT NOT NULL, `publicRoom` INTEGER NOT NULL, " +
                    "`collab` INTEGER NOT NULL, `owners` TEXT NOT NULL, `participants` TEXT, `invited` TEXT NOT NULL, " +
                    "`state` INTEGER NOT NULL, `notificationsLevel` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, " +
                    "`joinTime` INTEGER NOT NULL, `modTime` INTEGER NOT NULL, `lastInteractionTime` INTEGER NOT NULL)")
            // chatKey holds the message's chatId and dateTime holds its creationTime; conversation
            // queries filter on chatKey, while room queries go through RoomMessageCrossRef.
            db.execSQL("CREATE TABLE IF NOT EXISTS `Message_Table` (`msgId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`chatKey` INTEGER NOT NULL, `type` INTEGER NOT NULL, `status` INTEGER NOT NULL, `dateTime` INTEGER NOT NULL, " +
                    "`modTime` INTEGER NOT NULL, `text` TEXT NOT NULL, `external_id` TEXT NOT NULL, `remoteAddress` TEXT NOT NULL, " +
                    "`direction` INTEGER NOT NULL, `filePath` TEXT, `messageReadState` INTEGER NOT NULL, " +
                    "`conversationsReadState` INTEGER NOT NULL, `isFileUpload` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, " +
                    "`isMarkAsRead` INTEGER NOT NULL, `errorStatus` INTEGER NOT NULL)")
            // The composite key allows one row per room/message pair, which is why addToRoom can
            // use REPLACE.
            db.execSQL("CREATE TABLE IF NOT EXISTS `RoomMessageCrossRef` (`roomId` INTEGER NOT NULL, `msgId` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`roomId`, `msgId`))")
        }

    /**
     * The empty maps mean no shadow tables and no views. The table names must match the ones the
     * DAOs pass to flowable, because the tracker only knows the tables listed here.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), *TABLES)

    /**
     * Empties the tables but keeps them, all within one transaction.
     */
    override fun clearAllTables() = clearTables(TABLES)

    private companion object {
        // Used for the tracker, for the destructive drop and for clearing, so a new table must be
        // added here as well as in create.
        val TABLES = arrayOf("ChatRoom_Table", "Message_Table", "RoomMessageCrossRef")
        // RoomOpenHelper checks this hash against the one stored in the file on open, so changing
        // it without a matching version change makes opening fail.
        const val IDENTITY_HASH = "im-provider-db-1"
    }
}

/**
 * An id of 0 means the row is not saved yet. Leaving the id out lets AUTOINCREMENT pick one, and
 * insertRoom returns it.
 */
private fun ChatRoom.toValues() = ContentValues().apply {
    if (id != 0L) put("id", id)
    put("type", type)
    // Saved as the full Jid string and rebuilt with Jid.fromString on read.
    put("roomKey", chatKey.fullJid)
    put("accountId", accountId)
    put("name", name)
    put("description", description)
    put("topic", topic)
    put("nickname", nickname)
    put("publicRoom", publicRoom)
    put("collab", collab)
    // Members go into the participants column, which is the only nullable set column. On read, str
    // turns a null there into "" before ParticipantsSet parses it.
    put("owners", owners.serializedParticipantKeys)
    put("participants", members.serializedParticipantKeys)
    put("invited", invited.serializedParticipantKeys)
    put("state", state.value)
    put("notificationsLevel", notificationsLevel.value)
    put("creationTime", creationTime)
    put("joinTime", joinTime)
    put("modTime", modTime)
    put("lastInteractionTime", lastInteractionTime)
}

/**
 * topic is the only column read with strOrNull; the other text columns read null as "". The state
 * and notification level are rebuilt from their stored ints.
 */
private fun Cursor.toChatRoom() = ChatRoom(
    id = long("id"),
    type = int("type"),
    chatKey = Jid.fromString(str("roomKey")),
    accountId = str("accountId"),
    name = str("name"),
    description = str("description"),
    topic = strOrNull("topic"),
    nickname = str("nickname"),
    publicRoom = bool("publicRoom"),
    collab = bool("collab"),
    owners = ParticipantsSet(str("owners")),
    members = ParticipantsSet(str("participants")),
    invited = ParticipantsSet(str("invited")),
    state = ChatRoomState.fromValue(int("state")),
    notificationsLevel = ChatRoomNotificationLevel.fromValue(int("notificationsLevel")),
    creationTime = long("creationTime"),
    joinTime = long("joinTime"),
    modTime = long("modTime"),
    lastInteractionTime = long("lastInteractionTime"),
)

/**
 * Some column names differ from the property names: chatId is stored in chatKey, creationTime in
 * dateTime, modificationTime in modTime and externalId in external_id.
 */
private fun Message.toValues() = ContentValues().apply {
    // As with rooms, leaving out a zero id lets SQLite assign msgId on insert.
    if (id != 0L) put("msgId", id)
    put("chatKey", chatId)
    put("type", type)
    put("status", status)
    put("dateTime", creationTime)
    put("modTime", modificationTime)
    put("text", text)
    put("external_id", externalId)
    put("remoteAddress", remoteAddress)
    put("direction", direction)
    put("filePath", filePath)
    put("messageReadState", readState.code)
    put("conversationsReadState", conversationsReadState.code)
    put("isFileUpload", isFileUpload)
    put("isDeleted", isDeleted)
    put("isMarkAsRead", isMarkAsRead)
    put("errorStatus", errorStatus)
}

/**
 * The constructor fills the core fields, and remoteAddress is read into sender. The remaining
 * columns are assigned in also after construction.
 */
private fun Cursor.toMessage() = Message(
    conversationId = long("chatKey"),
    type = ChatType.typeFromInt(int("type")),
    status = int("status"),
    time = long("dateTime"),
    modTime = long("modTime"),
    content = str("text"),
    externalId = str("external_id"),
    filePath = strOrNull("filePath"),
    readState = MessageReadState.fromCode(int("messageReadState")),
    sender = str("remoteAddress"),
    isFileUpload = bool("isFileUpload"),
).also {
    it.id = long("msgId")
    it.direction = int("direction")
    it.conversationsReadState = MessageReadState.fromCode(int("conversationsReadState"))
    it.isDeleted = bool("isDeleted")
    it.isMarkAsRead = int("isMarkAsRead")
    it.errorStatus = int("errorStatus")
}

/**
 * An unclosed fragment: each caller appends a where clause or a join and then the closing
 * parenthesis. For example, getLastMessageForRoom adds "where RoomMessageCrossRef.roomId = ?)".
 */
private const val IN_ROOMS = "Message_Table.msgId IN (Select RoomMessageCrossRef.msgId from RoomMessageCrossRef"

private class ChatRoomDaoImpl(private val db: DaoSupport) : ChatRoomDao {
    private val rooms = arrayOf("ChatRoom_Table")
    private val messages = arrayOf("Message_Table", "RoomMessageCrossRef")

    /**
     * The conflict mode is ABORT, so a clash on the id or another constraint is not silently
     * replaced.
     */
    override fun insertRoom(chatRoom: ChatRoom): Long =
        db.insert("ChatRoom_Table", chatRoom.toValues(), SQLiteDatabase.CONFLICT_ABORT)

    /**
     * REPLACE means linking a message to a room it is already in does not fail.
     */
    override fun addToRoom(roomMessageCrossRef: RoomMessageCrossRef) {
        db.insert("RoomMessageCrossRef", ContentValues().apply {
            put("roomId", roomMessageCrossRef.roomId)
            put("msgId", roomMessageCrossRef.msgId)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun getRoom(id: Long): ChatRoom? =
        db.queryOne("Select * from ChatRoom_Table where id = ?", arrayOf(id)) { it.toChatRoom() }

    /**
     * Only the ChatRoom_Table row is removed; its cross-reference rows and messages stay. Returns
     * 0 when no row has room.id.
     */
    override fun deleteRoom(room: ChatRoom): Int = db.delete("ChatRoom_Table", "id = ?", arrayOf(room.id))

    override fun updateChatRoom(chatRoom: ChatRoom) {
        db.update("ChatRoom_Table", chatRoom.toValues(), SQLiteDatabase.CONFLICT_ABORT, "id = ?", arrayOf(chatRoom.id))
    }

    /**
     * lastInteractionTime is the value getAllRooms and getRoomsByName sort on.
     */
    override fun updateChatTime(time: Long, chatId: Long) {
        db.execute("UPDATE ChatRoom_Table SET lastInteractionTime = ? WHERE id = ?", arrayOf(time, chatId))
    }

    /**
     * Emits the full id list on subscribe and again after every change to ChatRoom_Table.
     */
    override fun getRoomIds(): Flowable<List<Long>> = db.flowable(rooms) {
        db.query("Select ChatRoom_Table.id from ChatRoom_Table", arrayOf()) { it.getLong(0) }
    }

    /**
     * The emitted int is the first column of any one row and only serves as a change signal. When
     * the table is empty, queryOne returns null, which flowable skips, so nothing is emitted until
     * a row exists.
     */
    override fun trackAllRoomChanges(): Flowable<Int> = db.flowable(rooms) {
        db.queryOne("Select * from ChatRoom_Table limit 1", arrayOf()) { it.getInt(0) }
    }

    /**
     * exists yields 1 or 0, and the value is emitted again on every room change even when it is
     * the same.
     */
    override fun getRoomExistsFlowable(id: Long): Flowable<Int> = db.flowable(rooms) {
        db.queryInt("Select exists(select * from ChatRoom_Table where id = ? limit 1)", arrayOf(id))
    }

    /**
     * single and maybe set no scheduler, so these queries run on whatever thread subscribes. An
     * empty roomTypes gives IN (NULL), which matches no rows. Rooms are ordered oldest first by
     * lastInteractionTime, or by creationTime when that is 0: room A (interaction 0, created 50)
     * comes after room B (interaction 40).
     */
    override fun getAllRooms(roomTypes: List<Int>): Single<List<ChatRoom>> = db.single {
        db.query("SELECT * FROM ChatRoom_Table WHERE type IN (${placeholders(roomTypes.size)}) " +
                "ORDER BY Case WHEN lastInteractionTime > 0 THEN lastInteractionTime ELSE creationTime END ASC",
            roomTypes.map { it as Any? }.toTypedArray()) { it.toChatRoom() }
    }

    override fun getRoomByRoomKey(key: String): ChatRoom? =
        db.queryOne("Select * from ChatRoom_Table where roomKey = ?", arrayOf(key)) { it.toChatRoom() }

    /**
     * name is used as the LIKE pattern exactly as given, so any wildcards must come from the
     * caller. Results are newest interaction first.
     */
    override fun getRoomsByName(name: String): Flowable<List<ChatRoom>> = db.flowable(rooms) {
        db.query("SELECT * FROM ChatRoom_Table WHERE ChatRoom_Table.name LIKE ? GROUP BY ChatRoom_Table.id " +
                "ORDER BY ChatRoom_Table.lastInteractionTime DESC", arrayOf(name)) { it.toChatRoom() }
    }

    /**
     * Room membership comes from the cross-reference, not from chatKey.
     */
    override fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>> = db.single {
        db.query("Select * from Message_Table where $IN_ROOMS where RoomMessageCrossRef.roomId = ?) " +
                "and Message_Table.status = ${Message.MESSAGE_UNREAD}", arrayOf(id)) { it.toMessage() }
    }

    override fun getNumberOfUnreadMessagesForChatRoom(id: Long): Single<Int> = db.single {
        db.queryInt("Select count(*) from Message_Table where $IN_ROOMS where RoomMessageCrossRef.roomId = ?) " +
                "and Message_Table.status = ${Message.MESSAGE_UNREAD}", arrayOf(id))
    }

    /**
     * Covers messages linked to any room, oldest first.
     */
    override fun getUnreadNotSwipedMessagesForChatRooms(): Single<List<Message>> = db.single {
        db.query("SELECT * FROM Message_Table WHERE $IN_ROOMS) AND Message_Table.status = ${Message.MESSAGE_UNREAD} " +
                "AND Message_Table.messageReadState = ${MessageReadState.NOT_SWIPED.value} ORDER BY Message_Table.dateTime ASC ",
            arrayOf()) { it.toMessage() }
    }

    /**
     * The join narrows the fragment to rooms of the given type that have a participants value;
     * typeId is the only bound argument.
     */
    override fun getUnreadNotSwipedGroupChatMessages(groupChatType: ChatType): List<Message> =
        db.query("SELECT * FROM Message_Table WHERE $IN_ROOMS inner join ChatRoom_Table on ChatRoom_Table.id = RoomMessageCrossRef.roomId " +
                "and ChatRoom_Table.type = ? and ChatRoom_Table.participants IS NOT NULL) " +
                "AND Message_Table.status = ${Message.MESSAGE_UNREAD} AND Message_Table.messageReadState = ${MessageReadState.NOT_SWIPED.value} " +
                "ORDER BY Message_Table.dateTime ASC ", arrayOf(groupChatType.typeId)) { it.toMessage() }

    /**
     * Arguments are bound in placeholder order, error statuses first and then the room id: [2, 5]
     * with id 7 binds 2, 5, 7. An empty array matches nothing.
     */
    override fun getTextMessagesForChatRoomWithErrorStatus(id: Long, errorStatusArray: IntArray): List<Message> =
        db.query("SELECT * FROM Message_Table WHERE Message_Table.errorStatus IN (${placeholders(errorStatusArray.size)}) " +
                "AND Message_Table.type = ${Message.TEXT_TYPE} AND $IN_ROOMS where RoomMessageCrossRef.roomId = ?) ",
            (errorStatusArray.map { it as Any? } + id).toTypedArray()) { it.toMessage() }
}

/**
 * Its flowables only listen to Message_Table.
 */
private class MessageDaoImpl(private val db: DaoSupport) : MessageDao {
    private val messages = arrayOf("Message_Table")

    override fun insertMessage(message: Message): Long =
        db.insert("Message_Table", message.toValues(), SQLiteDatabase.CONFLICT_ABORT)

    /**
     * Completes empty when no message has that id.
     */
    override fun getMessageById(id: Long): Maybe<Message>? = db.maybe { getMessageByIdSynchronously(id) }

    override fun getMessageByIdSynchronously(id: Long): Message? =
        db.queryOne("Select * from Message_Table where msgId = ?", arrayOf(id)) { it.toMessage() }

    override fun getMessageByExternalId(externalId: String): Message? =
        db.queryOne("Select * from Message_Table where external_id = ?", arrayOf(externalId)) { it.toMessage() }

    /**
     * An empty id list gives IN (NULL) and an empty list.
     */
    override fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>> = db.single {
        db.query("Select * from Message_Table where msgId in (${placeholders(messageIds.size)})",
            messageIds.map { it as Any? }.toTypedArray()) { it.toMessage() }
    }

    /**
     * All deletes share one outer transaction, so an exception rolls them all back. Ids that are
     * not found add 0 to the returned total.
     */
    override fun deleteMessages(messages: List<Message>): Int = db.transaction {
        messages.sumOf { db.delete("Message_Table", "msgId = ?", arrayOf(it.id)) }
    }

    /**
     * Each row is fully rewritten from toValues. The total counts the rows that matched.
     */
    override fun updateMessages(message: List<Message>): Int = db.transaction {
        message.sumOf { db.update("Message_Table", it.toValues(), SQLiteDatabase.CONFLICT_ABORT, "msgId = ?", arrayOf(it.id)) }
    }

    /**
     * The newest message by dateTime among those linked to the room, or an empty Maybe when there
     * are none.
     */
    override fun getLastMessageForRoom(id: Long): Maybe<Message>? = db.maybe {
        db.queryOne("Select * from Message_Table where $IN_ROOMS where RoomMessageCrossRef.roomId = ?) " +
                "order by Message_Table.dateTime DESC limit 1", arrayOf(id)) { it.toMessage() }
    }

    /**
     * With a single bound value, "in (?)" acts as equality. Unlike the other conversation queries,
     * this one does not skip deleted messages.
     */
    override fun getLastMessageForChat(id: Long, type: Int): Message? =
        db.queryOne("SELECT * FROM Message_Table WHERE chatKey = ? AND type in (?) ORDER BY dateTime DESC LIMIT 1",
            arrayOf(id, type)) { it.toMessage() }

    /**
     * Only rows still in the unreadNotSwiped state move to swiped; rows in any other state stay as
     * they are.
     */
    override fun markConversationSwiped(conversationId: Long, unreadNotSwiped: MessageReadState, swiped: MessageReadState) {
        db.execute("UPDATE Message_Table SET conversationsReadState = ? where chatKey = ? AND conversationsReadState = ? ",
            arrayOf(swiped.code, conversationId, unreadNotSwiped.code))
    }

    /**
     * Counts only incoming messages that are unread and not deleted.
     */
    override fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int =
        db.queryInt("select Count(msgId) From Message_Table where status = ${Message.MESSAGE_UNREAD}  and isDeleted = 0 " +
                "AND direction = ${Message.MESSAGES_INCOMING} AND chatKey = ?", arrayOf(conversationId))

    override fun getCountOfUnreadMessages(): Int =
        db.queryInt("select Count(msgId) From Message_Table where status = ${Message.MESSAGE_UNREAD}  and isDeleted = 0 " +
                "AND direction = ${Message.MESSAGES_INCOMING}", arrayOf())

    override fun getLastMessageForConversation(conversationId: Long): Message? =
        db.queryOne("Select * From Message_Table where chatKey = ? and isDeleted = 0 ORDER BY dateTime DESC LIMIT 1 ",
            arrayOf(conversationId)) { it.toMessage() }

    override fun getAllMessagesForChat(chatId: Long): Single<List<Message>> = db.single {
        // Only read or unread messages are returned; other statuses are left out.
        db.query("Select * From Message_Table where chatKey = ? and isDeleted = 0 and (status = ${Message.MESSAGE_READ} " +
                "or status = ${Message.MESSAGE_UNREAD}) order by dateTime ASC", arrayOf(chatId)) { it.toMessage() }
    }

    /**
     * The limit is bound before the offset, matching the SQL: offset 20 and limit 10 give the 21st
     * to 30th message, oldest first.
     */
    override fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): Single<List<Message>> = db.single {
        db.query("Select * From Message_Table where chatKey = ? and isDeleted = 0 and (status = ${Message.MESSAGE_READ} " +
                "or status = ${Message.MESSAGE_UNREAD}) order by dateTime ASC LIMIT ? OFFSET ?", arrayOf(id, limit, offset)) { it.toMessage() }
    }

    /**
     * The same change-signal pattern as trackAllRoomChanges: nothing is emitted while the table is
     * empty.
     */
    override fun trackAllMessageChanges(): Flowable<Int> = db.flowable(messages) {
        db.queryOne("Select * from Message_Table limit 1", arrayOf()) { it.getInt(0) }
    }

    /**
     * The CASE changes unread to read, keeps read as read and leaves any other status unchanged.
     * isMarkAsRead is set on every matched message that is not outgoing.
     */
    override fun markRead(messageIds: List<Long>) {
        db.execute("UPDATE Message_Table SET status=( CASE WHEN status = ${Message.MESSAGE_UNREAD} THEN ${Message.MESSAGE_READ} " +
                "WHEN status= ${Message.MESSAGE_READ} THEN ${Message.MESSAGE_READ} ELSE status END ), " +
                "isMarkAsRead = ${Message.MESSAGE_MARK_AS_READ} WHERE msgId in (${placeholders(messageIds.size)}) " +
                "AND direction != ${Message.MESSAGES_OUTGOING}", messageIds.map { it as Any? }.toTypedArray())
    }

    /**
     * Unlike markRead, this sets the status to read on every non-outgoing message of the chat,
     * whatever its previous status. Returns the number of rows changed.
     */
    override fun markReadChat(chatId: Long): Int =
        db.execute("UPDATE Message_Table SET isMarkAsRead = ${Message.MESSAGE_MARK_AS_READ}, status = ${Message.MESSAGE_READ} " +
                "WHERE chatKey = ? AND direction != ${Message.MESSAGES_OUTGOING}", arrayOf(chatId))

    /**
     * Removes the messages linked to the room but leaves the cross-reference rows in place.
     */
    override fun deleteAllMessagesForRoom(id: Long): Int =
        db.execute("DELETE FROM Message_Table WHERE msgId in (Select RoomMessageCrossRef.msgId from RoomMessageCrossRef " +
                "where RoomMessageCrossRef.roomId = ?)", arrayOf(id))

    /**
     * The chatKey is bound first, then each state. An empty state list gives IN (NULL), so the
     * count is 0.
     */
    override fun getFlowableMessageCountBy(chatKey: String, readState: List<Int>): Flowable<Int> = db.flowable(messages) {
        db.queryInt("SELECT count(*) FROM Message_Table WHERE chatKey = ? AND (status IN (${placeholders(readState.size)})) order by dateTime ASC",
            (listOf<Any?>(chatKey) + readState).toTypedArray())
    }

    /**
     * Counts messages of chatType in any of the listed statuses, and counts again after every
     * Message_Table change.
     */
    override fun getThreadCountBy(chatType: Int, readStates: List<Int>): Flowable<Int> = db.flowable(messages) {
        db.queryInt("SELECT count(*) FROM Message_Table WHERE type = ? AND (status IN (${placeholders(readStates.size)})) limit 100",
            (listOf<Any?>(chatType) + readStates).toTypedArray())
    }
}
