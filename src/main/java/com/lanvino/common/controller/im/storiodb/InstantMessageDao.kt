/*
 * Room DAO for the Messages table. It covers single and batch insert, update and delete that abort
 * on conflict, and lookups by id, externalId or serverId. It also lists and pages messages per
 * conversation, counts unread ones, and updates status and swiped flags in bulk. Status, deleted
 * and swiped codes come from the caller. Single results run once per subscription, while Flowable
 * results re-run whenever Room sees a change in a table they read.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface InstantMessageDao {

	/**
	 * Returns the new row ids in input order; Room runs the batch in one transaction, so a
	 * conflict on one item aborts the whole list.
	 */
	@Insert(onConflict = OnConflictStrategy.ABORT)
	fun insert(item: List<InstantMessageData>): List<Long>

	@Insert(onConflict = OnConflictStrategy.ABORT)
	fun insert(item: InstantMessageData): Long

	/**
	 * Rows are matched by primary key; the result is the number of rows changed, 0 when the row
	 * does not exist.
	 */
	@Update(onConflict = OnConflictStrategy.ABORT)
	fun update(item: InstantMessageData): Int

	@Update(onConflict = OnConflictStrategy.ABORT)
	fun update(item: List<InstantMessageData>): Int

	@Delete
	fun delete(item: InstantMessageData): Int

	@Delete
	fun delete(items: List<InstantMessageData>): Int

    /**
     * Only the messages are removed; the Conversations row stays.
     */
    @Query("DELETE FROM Messages WHERE conversationId = :conversationId")
    fun deleteMessagesForConversation(conversationId: Long)

	@Query("SELECT * FROM Messages WHERE _id = :id")
	fun getById(id: Long): InstantMessageData?

	@Query("SELECT * FROM Messages WHERE conversationId = :conversationId AND deleted IN (:deleted) AND serverId=0  ORDER BY time DESC")
	fun getAllMessagesForConversationIsNotSync(conversationId: Long, deleted: Int): List<InstantMessageData>

	/**
	 * Keeps only messages whose serverId is strictly above the given one; "deleted IN (:deleted)"
	 * with one Int acts as equality.
	 */
	@Query("SELECT * FROM Messages WHERE conversationId = :conversationId AND deleted IN (:deleted) AND serverId > :serverId ORDER BY time DESC")
	fun getAllMessagesForConversationIsSync(conversationId: Long, deleted: Int, serverId: Int): List<InstantMessageData>

	/**
	 * The newest messages first; the offset skips the newest ones already loaded.
	 */
	@Query("SELECT * FROM Messages WHERE conversationId = :conversationId AND deleted IN (:deleted) ORDER BY time DESC LIMIT :quantity OFFSET :offset")
	fun getNMessageWithOffsetForConversation(conversationId: Long, deleted: Int, offset: Int, quantity: Int): List<InstantMessageData>

    /**
     * Newest message of the conversation with the given deleted flag whose status differs from the
     * given one, or null if there is none.
     */
    @Query("SELECT * FROM Messages WHERE conversationId = :conversationId AND deleted = :deleted AND status != :status ORDER BY time DESC LIMIT 1")
	fun getLastMessageForConversation(conversationId: Long, deleted: Int, status: Int): InstantMessageData?

	@Query("SELECT * FROM Messages WHERE conversationId = :conversationId AND status != :status AND serverId > 0 ORDER BY time DESC LIMIT 1")
	fun getLastMessageForConversation2(conversationId: Long, status: Int): InstantMessageData?


	@Query("SELECT * FROM Messages WHERE conversationId = :conversationId AND deleted = 0 AND serverId > 0 ORDER BY serverId DESC LIMIT 1")
	fun getLatestSyncedMessageForConversation(conversationId: Long): InstantMessageData?

	@Query("SELECT * FROM Messages WHERE externalId = :externalId")
	fun getMessageByExternalId(externalId: String): InstantMessageData?

	@Query("SELECT * FROM Messages WHERE serverId = :serverId")
	fun getMessageByServerId(serverId: Long): InstantMessageData?

	@Query("SELECT * FROM Messages WHERE status IN (:errorStatusArray) AND conversationId = :conversationId")
	fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long, errorStatusArray: IntArray): List<InstantMessageData>

	/**
	 * Counts across every conversation of the given types; messages whose conversationId has no
	 * Conversations row are not counted.
	 */
	@Query("SELECT COUNT(*) FROM Messages WHERE status IN (:statuses) AND deleted = :deleted AND conversationId IN " +
		"(SELECT _id FROM Conversations WHERE type IN (:conversationTypes))")
	fun getNumberOfMessages(conversationTypes: IntArray, statuses: IntArray, deleted: Int): Int

	@Query("SELECT COUNT(*) FROM Messages WHERE status IN (:statuses) AND conversationId = :conversationId AND deleted = :deleted")
	fun getNumberOfUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, deleted: Int): Int

	/**
	 * Ordered by ascending time, oldest first, unlike the other per-conversation lists.
	 */
	@Query("SELECT * FROM Messages WHERE conversationId = :conversationId AND deleted = :deleted AND status IN (:statuses) ORDER BY time")
	fun getUnreadMessagesForConversation(conversationId: Long, statuses: IntArray, deleted: Int): List<InstantMessageData>

	@Query("SELECT * FROM Messages WHERE fileTransferState IN (:statuses)")
	fun getUnfinishedFileTransfers(statuses: IntArray): List<InstantMessageData>

	/**
	 * The Single emits an empty list, not an error, when nothing matches.
	 */
	@Query("SELECT * FROM Messages WHERE status IN (:statuses) AND swiped = :swiped AND deleted IN (:deleted)")
	fun getUnreadMessagesNotSwiped(statuses: IntArray, swiped: Int, deleted: Int): Single<List<InstantMessageData>>

	@Query("SELECT * FROM Messages WHERE status IN (:statuses)  AND serverId > 0 AND deleted IN (:deleted)")
	fun getUnreadMessages(statuses: IntArray, deleted: Int): Single<List<InstantMessageData>>

	/**
	 * Only rows with exactly the given status are changed; rows with other statuses in the same
	 * conversation keep theirs.
	 */
	@Query("""
UPDATE Messages
SET status = :statusToSet
WHERE status = :status
AND conversationId = :conversationId
""")
	fun markMessagesInConversationRead(conversationId: Long, status: Int, statusToSet: Int)

	/**
	 * The ORDER BY inside the IN subquery does not affect the order of the result.
	 */
	@Query("SELECT * FROM Messages WHERE status IN (:statuses) AND swiped = :swiped AND conversationId IN " +
		"(SELECT _id FROM Conversations WHERE type IN (:conversationTypes) ORDER BY modTime)")
	fun getUnreadIMsNotSwiped(conversationTypes: IntArray, statuses: IntArray, swiped: Int): Single<List<InstantMessageData>>

	/**
	 * The inner query counts matching messages per conversation and the outer one adds those
	 * counts: conversations with 3 and 2 matches give 5. SUM over no rows yields NULL, which is
	 * why the type is nullable. DISTINCT has no effect on the single aggregate row.
	 */
	@Query("SELECT DISTINCT SUM(conv.count) FROM " +
		"(SELECT conversationId, COUNT(1) AS count FROM Messages WHERE status IN (:statuses) AND conversationId IN " +
		"(SELECT _id FROM Conversations WHERE type IN (:conversationTypes) ORDER BY modTime) GROUP BY conversationId) conv")
	fun getFlowableThreadCountBy(conversationTypes: IntArray, statuses: IntArray): Flowable<Int?>

	/**
	 * Touches only unswiped rows, so repeating the call changes nothing.
	 */
	@Query("""
			UPDATE Messages
			SET swiped = 1
			WHERE conversationId = :conversationId AND
			swiped = 0
			""")
	fun markConversationSwiped(conversationId: Long)

	/**
	 * Emits the first conversationId only; it works as a change signal on Messages, not as a full
	 * list.
	 */
	@Query("""
	SELECT DISTINCT conversationId 
	FROM Messages 
	GROUP BY conversationId
	""")
	fun trackAllMessageChanges(): Flowable<Int>
}
