/*
 * Implements the favorites database and its DAO by hand on top of DaoSupport. The open helper
 * creates the favorites table on first open and hooks up the invalidation tracker. The DAO turns
 * cursor rows into FavoriteDataItem and items back into ContentValues. A row with an empty owner
 * counts as belonging to every owner.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.lanvino.common.controller.im.roomdb.DaoSupport
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.clearTables
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.int
import com.lanvino.common.controller.im.roomdb.DaoSupport.Companion.strOrNull
import io.reactivex.Flowable

/** The implementation of [FavoritesDatabase] that Room's builder looks up by name. */
class FavoritesDatabase_Impl : FavoritesDatabase() {

    /**
     * One DaoSupport per database, built on first use and shared by the DAO below.
     */
    private val support by lazy { DaoSupport(this) }

    /**
     * Built once, on first access, over the shared support object.
     */
    override val dao: FavoritesDao by lazy { FavoritesDaoImpl(support) }

    /**
     * Version 1 and the identity hash go to the helper together; the open callback stores the
     * connection in mDatabase before starting the tracker, so the tracker sees an open database.
     * The table is created with IF NOT EXISTS, and its columns match the ColumnInfo names on
     * FavoriteDataItem.
     */
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper =
        DaoSupport.openHelper(config, 1, IDENTITY_HASH, arrayOf(FavoritesTable.TABLE_NAME), { mDatabase = it; internalInitInvalidationTracker(it) }) { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS `${FavoritesTable.TABLE_NAME}` (`contact_id` INTEGER NOT NULL, " +
                    "`owner` TEXT NOT NULL, `name` TEXT, `image_uri` TEXT, `preferred_action` INTEGER NOT NULL, " +
                    "`preferred_address` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        }

    /**
     * Tracks only the favorites table, with no shadow tables and no views.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), FavoritesTable.TABLE_NAME)

    override fun clearAllTables() = clearTables(arrayOf(FavoritesTable.TABLE_NAME))

    private companion object {
        const val IDENTITY_HASH = "favorites-db-1"
    }
}

/**
 * Every query reads all columns with SELECT *, so item() can look columns up by name.
 */
private class FavoritesDaoImpl(private val db: DaoSupport) : FavoritesDao {
    private val table = FavoritesTable.TABLE_NAME
    private val tables = arrayOf(table)

    override fun getAll(): List<FavoriteDataItem> = db.query("SELECT * FROM $table", arrayOf(), ::item)

    /**
     * Matches the row only when it is the owner's or has an empty owner; for example, owner "a"
     * finds rows owned by "a" or "".
     */
    override fun getByIdAndOwner(id: Int, owner: String): FavoriteDataItem? =
        db.queryOne("SELECT * FROM $table WHERE _id = ? AND (owner = ? OR owner = '')", arrayOf(id, owner), ::item)

    override fun getByContactIdAndOwner(contactID: Int, owner: String): FavoriteDataItem? =
        db.queryOne("SELECT * FROM $table WHERE contact_id = ? AND (owner = ? OR owner = '')", arrayOf(contactID, owner), ::item)

    override fun getAllFavoritesByOwnerAndEmptyOwner(owner: String): List<FavoriteDataItem> =
        db.query("SELECT * FROM $table WHERE owner = ? OR owner = ''", arrayOf(owner), ::item)

    override fun getAllFavoritesByOwnerAndEmptyOwnerFlowable(owner: String): Flowable<List<FavoriteDataItem>> =
        db.flowable(tables) { getAllFavoritesByOwnerAndEmptyOwner(owner) }

    /**
     * Unlike the other owner queries, this one leaves out empty-owner rows and rows whose
     * contact_id is -1.
     */
    override fun getContactIds(owner: String): Flowable<List<Int>> = db.flowable(tables) {
        db.query("SELECT contact_id FROM $table WHERE owner = ? AND contact_id != -1", arrayOf(owner)) { it.getInt(0) }
    }

    /**
     * Emits the row count, which serves as a change signal for the whole table.
     */
    override fun trackAllChanges(): Flowable<Int> = db.flowable(tables) {
        db.queryOne("SELECT COUNT(*) FROM $table", arrayOf()) { it.getInt(0) }
    }

    /**
     * With CONFLICT_REPLACE, an item whose non-zero id already exists overwrites that row; an id
     * of 0 is left out by toValues, so SQLite assigns a new one.
     */
    override fun insert(item: FavoriteDataItem): Long =
        db.insert(table, item.toValues(), SQLiteDatabase.CONFLICT_REPLACE)

    /**
     * Inserts inside one db.transaction and returns each new row id, in the list's order.
     */
    override fun insert(items: List<FavoriteDataItem>): MutableList<Long> =
        db.transaction { items.mapTo(ArrayList()) { insert(it) } }

    /**
     * Matches by _id and returns the number of rows changed; an item that was never stored matches
     * no row and gives 0.
     */
    override fun update(item: FavoriteDataItem): Int =
        db.update(table, item.toValues(), SQLiteDatabase.CONFLICT_ABORT, "_id = ?", arrayOf(item.id))

    /**
     * The total of the single-item updates, run in one transaction.
     */
    override fun update(item: List<FavoriteDataItem>): Int = db.transaction { item.sumOf { update(it) } }

    override fun delete(item: FavoriteDataItem): Int = db.delete(table, "_id = ?", arrayOf(item.id))

    /**
     * The total of the single-item deletes, run in one transaction.
     */
    override fun delete(item: List<FavoriteDataItem>): Int = db.transaction { item.sumOf { delete(it) } }

    /**
     * A null owner becomes "", which the owner queries then treat as shared by every owner.
     */
    private fun item(c: Cursor) = FavoriteDataItem(
        contactID = c.int("contact_id"),
        owner = c.strOrNull("owner") ?: "",
        name = c.strOrNull("name"),
        imageUri = c.strOrNull("image_uri"),
        preferredAction = c.int("preferred_action"),
        preferredAddress = c.strOrNull("preferred_address"),
        id = c.int("_id"),
    )

    private fun FavoriteDataItem.toValues() = ContentValues().apply {
        // Leaving _id out when it is 0 lets AUTOINCREMENT pick the key; with any other id, insert
        // replaces that row.
        if (id != 0) put("_id", id)
        put("contact_id", contactID)
        put("owner", owner)
        put("name", name)
        put("image_uri", imageUri)
        put("preferred_action", preferredAction)
        put("preferred_address", preferredAddress)
    }
}
