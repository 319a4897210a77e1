/*
 * Room DAO for Message_Table. Conversation queries select rows by the chatKey column and mostly
 * skip rows flagged isDeleted. Room-scoped queries go through RoomMessageCrossRef instead. The
 * read-state updates and unread counts all hinge on the status column holding
 * Message.MESSAGE_UNREAD or MESSAGE_READ, and on direction, which separates incoming from outgoing
 * messages.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface MessageDao {
    /**
     * Returns the new row id, which ChatRepoImpl writes back into the message and uses for the
     * cross-ref.
     */
    @Insert
    fun insertMessage(message: Message): Long

    /**
     * Declared nullable; ChatRepoImpl turns a null result into an empty Maybe.
     */
    @Query("Select * from Message_Table where msgId = :id")
    fun getMessageById(id : Long): Maybe<Message>?

    @Query("Select * from Message_Table where msgId = :id")
    fun getMessageByIdSynchronously(id : Long): Message?

    @Query("Select * from Message_Table where external_id = :externalId")
    fun getMessageByExternalId(externalId: String): Message?

    @Query("Select * from Message_Table where msgId in (:messageIds)")
    fun getMessagesWithIds(messageIds : List<Long>): Single<List<Message>>

    /**
     * Rows are matched by primary key; the result is the number actually deleted, which
     * ChatRepoImpl checks before notifying.
     */
    @Delete
    fun deleteMessages(messages: List<Message>) : Int

    /**
     * Returns how many rows matched by primary key were updated; 0 means nothing is announced
     * upstream.
     */
    @Update
    fun updateMessages(message: List<Message>) : Int

    /**
     * The newest message by dateTime among those linked to the room; deleted ones are not
     * excluded.
     */
    @Query("Select * from Message_Table " +
            "where Message_Table.msgId " +
            "IN (" +
               "Select RoomMessageCrossRef.msgId " +
               "from RoomMessageCrossRef " +
               "where RoomMessageCrossRef.roomId = :id) " +
            "order by Message_Table.dateTime DESC limit 1")
    fun getLastMessageForRoom(id: Long): Maybe<Message>?

    /**
     * Get the last message of a chat eigther I or other person sent.
     *
     * @param id the chat key
     * @param type message type
     */
    @Query("SELECT * FROM Message_Table WHERE chatKey = :id AND type in (:type) ORDER BY dateTime DESC LIMIT 1")
    fun getLastMessageForChat(id: Long, type: Int) : Message?

    @Query("UPDATE Message_Table SET conversationsReadState = :swiped "  +
            "where chatKey = :conversationId AND conversationsReadState = :unreadNotSwiped ")
    /**
     * Only rows of the conversation still in the unreadNotSwiped state move to swiped; rows in any
     * other state keep theirs.
     */
    fun markConversationSwiped(conversationId: Long, unreadNotSwiped : MessageReadState, swiped : MessageReadState)

    /**
     * Get the number of unread, not deleted incoming messages of the conversation.
     *
     * @param conversationId the conversation id of a chat ( 1by1 or group )
     *
     */
    @Query("select Count(msgId) From Message_Table where status = ${Message.MESSAGE_UNREAD}  and isDeleted = 0 AND direction = ${Message.MESSAGES_INCOMING} AND chatKey = :conversationId")
    fun getNumberOfUnreadMessagesForConversation(conversationId : Long): Int

    /**
     * Same filter as the per-conversation count above, but across all conversations.
     */
    @Query("select Count(msgId) From Message_Table where status = ${Message.MESSAGE_UNREAD}  and isDeleted = 0 AND direction = ${Message.MESSAGES_INCOMING}")
    fun getCountOfUnreadMessages(): Int

    /**
     * Get the last not deleted message of the conversation.
     *
     * @param conversationId the conversation id of a chat ( 1by1 or group )
     */
    @Query("Select * From Message_Table where chatKey = :conversationId and isDeleted = 0 ORDER BY dateTime DESC LIMIT 1 ")
    fun getLastMessageForConversation(conversationId: Long) : Message?

    @Query("Select * From Message_Table where chatKey = :chatId and isDeleted = 0 and (status = ${Message.MESSAGE_READ} or status = ${Message.MESSAGE_UNREAD}) order by dateTime ASC")
    fun getAllMessagesForChat(chatId: Long): Single<List<Message>>

    /**
     * Paging over read and unread non-deleted messages, oldest first; offset 20 with limit 10
     * returns the 21st to 30th rows.
     */
    @Query("Select * From Message_Table where chatKey = :id and isDeleted = 0 and (status = ${Message.MESSAGE_READ} or status = ${Message.MESSAGE_UNREAD}) order by dateTime ASC LIMIT :limit OFFSET :offset")
    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): Single<List<Message>>

    /**
     * The row is irrelevant; Room re-emits this Flowable on every change of Message_Table, which
     * callers use as a trigger.
     */
    @Query("Select * from Message_Table limit 1")
    fun trackAllMessageChanges(): Flowable<Int>

    /**
     * Unread becomes read, read stays read and any other status is kept, while isMarkAsRead is set
     * on every matched non-outgoing row.
     */
    @Query("UPDATE Message_Table SET status=( " +
            "CASE " +
            "WHEN status = ${Message.MESSAGE_UNREAD} THEN ${Message.MESSAGE_READ} " +
            "WHEN status= ${Message.MESSAGE_READ} THEN ${Message.MESSAGE_READ} " +
            "ELSE status END " +
            "), isMarkAsRead = ${Message.MESSAGE_MARK_AS_READ} " +
            "WHERE msgId in (:messageIds) AND direction != ${Message.MESSAGES_OUTGOING}")
    fun markRead(messageIds : List<Long>)

    /**
     * Unlike markRead, this overwrites the status of every non-outgoing message in the chat,
     * whatever it was; it returns the number of rows changed.
     */
    @Query("UPDATE Message_Table SET isMarkAsRead = ${Message.MESSAGE_MARK_AS_READ}, status = ${Message.MESSAGE_READ} " +
            "WHERE chatKey = :chatId AND direction != ${Message.MESSAGES_OUTGOING}")
    fun markReadChat(chatId: Long): Int

    /**
     * Deletes message rows linked to the room through the cross-ref; the cross-ref rows themselves
     * are not touched by this statement.
     */
    @Query("DELETE FROM Message_Table WHERE msgId in (Select RoomMessageCrossRef.msgId from RoomMessageCrossRef where RoomMessageCrossRef.roomId = :id)")
    fun deleteAllMessagesForRoom(id : Long) : Int


    /**
     * Counts messages of the chatKey whose status is in the list, re-emitted on table changes.
     */
    @Query("SELECT count(*) FROM Message_Table WHERE chatKey = :chatKey AND (status IN (:readState)) order by dateTime ASC")
    fun getFlowableMessageCountBy(chatKey: String, readState : List<Int>): Flowable<Int>


    /**
     * Counts messages of one type whose status is in the list; count(*) yields a single row,
     * re-emitted on table changes.
     */
    @Query("SELECT count(*) FROM Message_Table WHERE type = :chatType AND (status IN (:readStates)) limit 100")
    fun getThreadCountBy(chatType: Int, readStates : List<Int>): Flowable<Int>

}
