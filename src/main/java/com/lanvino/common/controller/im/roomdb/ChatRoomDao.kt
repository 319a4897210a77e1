/*
 * Room DAO for ChatRoom_Table and for RoomMessageCrossRef, which ties a msgId to a roomId. The
 * room-scoped message queries here find messages through those cross-ref rows, whereas
 * MessageDao's conversation queries filter on the message's own chatKey column. The Flowable
 * queries re-emit when their tables change; ChatRepoImpl uses them as change triggers and the
 * blocking or Single ones for direct reads.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.roomdb.entities.RoomMessageCrossRef

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface ChatRoomDao {

    /**
     * Uses Room's default conflict strategy (ABORT), so a clashing primary key throws; the result
     * is the new row id.
     */
    @Insert
    fun insertRoom(chatRoom: ChatRoom): Long

    /** Ties a stored message to its room. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addToRoom(roomMessageCrossRef: RoomMessageCrossRef)

    /**
     * Null when no row has this id.
     */
    @Query("Select * from ChatRoom_Table where id = :id")
    fun getRoom(id: Long): ChatRoom?

    @Delete
    fun deleteRoom(room: ChatRoom): Int

    /**
     * Matches the row by primary key and overwrites all its columns.
     */
    @Update
    fun updateChatRoom(chatRoom: ChatRoom)

    /**
     * Only lastInteractionTime is touched; getAllRooms sorts on it once it is above zero.
     */
    @Query("UPDATE ChatRoom_Table " +
            "SET lastInteractionTime = :time " +
            "WHERE id = :chatId")
    fun updateChatTime(time: Long, chatId : Long)

    /**
     * Emits the current id list again each time ChatRoom_Table changes.
     */
    @Query("Select ChatRoom_Table.id from ChatRoom_Table")
    fun getRoomIds(): Flowable<List<Long>>

    /**
     * The selected row does not matter; the Flowable exists so that any write to ChatRoom_Table
     * makes it emit again.
     */
    @Query("Select * from ChatRoom_Table limit 1")
    fun trackAllRoomChanges(): Flowable<Int>

    /**
     * SQLite's exists yields 1 when the room is stored and 0 otherwise, re-emitted on table
     * changes.
     */
    @Query("Select exists(select * from ChatRoom_Table where id = :id limit 1)")
    fun getRoomExistsFlowable(id: Long): Flowable<Int>

    /**
     * Sorts by lastInteractionTime when it is positive, else by creationTime, oldest first; a room
     * created at 50 with no interaction comes after one with lastInteractionTime 30.
     */
    @Query("SELECT * FROM ChatRoom_Table " +
            "WHERE type IN (:roomTypes) " +
            "ORDER BY Case WHEN lastInteractionTime > 0 THEN lastInteractionTime ELSE creationTime END ASC")
    fun getAllRooms(roomTypes: List<Int>): Single<List<ChatRoom>>

    /**
     * Exact match on roomKey; ChatRepoImpl passes the full JID.
     */
    @Query("Select * from ChatRoom_Table where roomKey = :key")
    fun getRoomByRoomKey(key: String): ChatRoom?

    @Query("SELECT * FROM ChatRoom_Table WHERE ChatRoom_Table.name LIKE :name GROUP BY ChatRoom_Table.id ORDER BY ChatRoom_Table.lastInteractionTime DESC")
    fun getRoomsByName(name: String): Flowable<List<ChatRoom>>

    /**
     * Unread messages of one room, found through its cross-ref rows; direction and deletion are
     * not filtered.
     */
    @Query("Select * from Message_Table " +
            "where Message_Table.msgId " +
            "IN (" +
            "Select RoomMessageCrossRef.msgId " +
            "from RoomMessageCrossRef " +
            "where RoomMessageCrossRef.roomId = :id) " +
            "and Message_Table.status = ${Message.MESSAGE_UNREAD}")
    fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>>

    /**
     * Same filter as the query above, but only the count.
     */
    @Query("Select count(*) from Message_Table " +
            "where Message_Table.msgId " +
            "IN (" +
            "Select RoomMessageCrossRef.msgId " +
            "from RoomMessageCrossRef " +
            "where RoomMessageCrossRef.roomId = :id) " +
            "and Message_Table.status = ${Message.MESSAGE_UNREAD}")
    fun getNumberOfUnreadMessagesForChatRoom(id: Long): Single<Int>

    /**
     * Any message linked to any room qualifies, provided it is unread and not swiped, oldest
     * first.
     */
    @Query("SELECT * FROM Message_Table " +
            "WHERE Message_Table.msgId " +
            "IN (" +
            "Select RoomMessageCrossRef.msgId " +
            "from RoomMessageCrossRef " +
            ") " +
            "AND Message_Table.status = ${Message.MESSAGE_UNREAD} " +
            "AND Message_Table.messageReadState = ${MessageReadState.NOT_SWIPED.value} " +
            "ORDER BY Message_Table.dateTime ASC ")
    fun getUnreadNotSwipedMessagesForChatRooms(): Single<List<Message>>

    /**
     * Only messages linked to rooms of the given type whose participants column is set, unread and
     * not swiped, oldest first.
     */
    @Query("SELECT * FROM Message_Table " +
            "WHERE Message_Table.msgId " +
            "IN (" +
            "Select RoomMessageCrossRef.msgId " +
            "from RoomMessageCrossRef " +
            "inner join ChatRoom_Table " +
            "on ChatRoom_Table.id = RoomMessageCrossRef.roomId " +
            "and ChatRoom_Table.type = :groupChatType " +
            "and ChatRoom_Table.participants IS NOT NULL" +
            ") " +
            "AND Message_Table.status = ${Message.MESSAGE_UNREAD} " +
            "AND Message_Table.messageReadState = ${MessageReadState.NOT_SWIPED.value} " +
            "ORDER BY Message_Table.dateTime ASC ")
    fun getUnreadNotSwipedGroupChatMessages(groupChatType: ChatType): List<Message>

    /**
     * Text messages of one room whose errorStatus is any value in the passed array; an empty array
     * matches nothing.
     */
    @Query("SELECT * FROM Message_Table " +
            "WHERE Message_Table.errorStatus IN (:errorStatusArray) " +
            "AND Message_Table.type = ${Message.TEXT_TYPE} " +
            "AND Message_Table.msgId IN (" +
            "Select RoomMessageCrossRef.msgId " +
            "from RoomMessageCrossRef " +
            "where RoomMessageCrossRef.roomId = :id) ")
    fun getTextMessagesForChatRoomWithErrorStatus(id: Long, errorStatusArray: IntArray): List<Message>
}
