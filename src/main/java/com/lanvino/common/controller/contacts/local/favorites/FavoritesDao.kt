/*
 * Room DAO for the favorites table. Owner-scoped lookups treat a row with an empty owner as
 * belonging to every owner. The Flowable queries re-emit whenever Room sees the table change, and
 * the write methods return row ids or affected counts that the favorites layer checks for success.
 */
package com.lanvino.common.controller.contacts.local.favorites

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable

@Dao
interface FavoritesDao {

    @Query("SELECT * FROM " + FavoritesTable.TABLE_NAME)
    fun getAll(): List<FavoriteDataItem>

    @Query("SELECT * FROM " + FavoritesTable.TABLE_NAME + " WHERE _id = :id AND (owner = :owner OR owner = '')")
    fun getByIdAndOwner(id: Int, owner: String): FavoriteDataItem?

    @Query("SELECT * FROM " + FavoritesTable.TABLE_NAME + " WHERE contact_id = :contactID AND (owner = :owner OR owner = '')")
    fun getByContactIdAndOwner(contactID: Int, owner: String): FavoriteDataItem?

    @Query("SELECT * FROM " + FavoritesTable.TABLE_NAME + " WHERE owner = :owner OR owner = ''")
    fun getAllFavoritesByOwnerAndEmptyOwner(owner: String): List<FavoriteDataItem>

    @Query("SELECT * FROM " + FavoritesTable.TABLE_NAME + " WHERE owner = :owner OR owner = ''")
    fun getAllFavoritesByOwnerAndEmptyOwnerFlowable(owner: String): Flowable<List<FavoriteDataItem>>

    /**
     * Only exact owner matches count here, and rows whose contact_id is -1 are left out.
     */
    @Query("SELECT contact_id FROM " + FavoritesTable.TABLE_NAME + " WHERE owner = :owner AND contact_id != -1")
    fun getContactIds(owner: String): Flowable<List<Int>>

    /**
     * The result is the row count, always one row. Room re-emits it whenever the table changes,
     * so it serves as a change signal.
     */
    @Query("SELECT COUNT(*) FROM " + FavoritesTable.TABLE_NAME)
    fun trackAllChanges(): Flowable<Int>

    // Create
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: FavoriteDataItem): Long

    /**
     * REPLACE overwrites conflicting rows. The returned ids follow the order of the items.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(items: List<FavoriteDataItem>): MutableList<Long>

    // Update
    @Update
    fun update(item: FavoriteDataItem): Int

    @Update
    fun update(item: List<FavoriteDataItem>): Int

    // Delete
    @Delete
    fun delete(item: FavoriteDataItem): Int

    /**
     * The method returns the total number of rows matched by primary key across the list, which
     * callers compare with the list size.
     */
    @Delete
    fun delete(item: List<FavoriteDataItem>): Int
}
