/*
 * Room DAO for the Conversations table: single-row insert, update and delete that abort on a
 * constraint conflict, plus lookups by id, type, remote key or participants. The two "ByModTime"
 * queries join Messages, so a conversation with no messages is left out, and they sort by each
 * conversation's newest message. The Flowable queries are re-run by Room whenever a table they
 * read changes.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

import io.reactivex.Flowable

@Dao
interface ImConversationDao {

	@Insert(onConflict = OnConflictStrategy.ABORT)
	fun insert(imConversationData: ImConversationData): Long

	@Update(onConflict = OnConflictStrategy.ABORT)
	fun update(item: ImConversationData): Int

	@Delete
	fun delete(item: ImConversationData): Int

	@Query("SELECT * FROM Conversations")
	fun getAll(): List<ImConversationData>

	/**
	 * The WHERE join acts as an inner join and GROUP BY gives one row per conversation;
	 * MAX(Messages.modTime) is that conversation's latest message, so the most recently active
	 * conversation comes first.
	 */
	@Query("SELECT Conversations.* FROM Conversations, Messages WHERE " +
		"Conversations._id = Messages.conversationId AND " +
		"Conversations.type IN (:chatTypeId1, :chatTypeId2) " +
	  	"GROUP BY Conversations._id " +
	  	"ORDER BY MAX(Messages.modTime) DESC")
	fun getAllImConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData>

	/**
	 * Same as the query above, except that messages with status 1, 3 or 5 are ignored, both for
	 * deciding whether a conversation is listed and for its MAX(modTime).
	 */
	@Query("SELECT Conversations.* FROM Conversations, Messages WHERE " +
			"Conversations._id = Messages.conversationId AND " +
			"Conversations.type IN (:chatTypeId1, :chatTypeId2) " +
			"AND Messages.status NOT IN (1,3,5) " +
			"GROUP BY Conversations._id " +
			"ORDER BY MAX(Messages.modTime) DESC")
	fun getAllSmsConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData>

	@Query("SELECT * FROM Conversations WHERE _id LIKE :id")
	fun getById(id: Long): ImConversationData?

	@Query("SELECT * FROM Conversations WHERE type = :type")
	fun getAllConversationsByType(type: Int): List<ImConversationData>

	/**
	 * The IN receives a single value, so it acts as equality; if several rows match, only one is
	 * returned.
	 */
	@Query("SELECT * FROM Conversations WHERE remoteKey = :remoteKey AND type IN (:sessionType)")
	fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData?

	@Query("SELECT * FROM Conversations WHERE participants = :participants")
	fun getConversationByParticipants(participants: String): ImConversationData?

	@Query("SELECT DISTINCT _id FROM Conversations WHERE type in (6, 14, 16) LIMIT 100 ")
	fun getConversationIdsFlowable(): Flowable<List<Long>>

	/**
	 * Emits the type of the first row only, so it serves as a change signal on Conversations and
	 * Messages rather than as a full result.
	 */
	@Query("""
	SELECT DISTINCT type 
	FROM Conversations c, Messages m
	WHERE
	c._id = m.conversationId
	GROUP BY c._id
	""")
	fun trackAllConversationChanges(): Flowable<Int>

}
