/*
 * Declares the Room database that holds the favorites table and builds it under one file name,
 * with queries allowed on the main thread.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The favorites database: one table of [FavoriteDataItem]s. */
@Database(entities = [FavoriteDataItem::class], version = 1, exportSchema = false)
abstract class FavoritesDatabase : RoomDatabase() {

    abstract val dao: FavoritesDao

    companion object {
        private const val NAME = "favorites.db"

        /**
         * Each call builds a new database object over the same file.
         */
        fun create(context: Context): FavoritesDatabase =
            Room.databaseBuilder(context, FavoritesDatabase::class.java, NAME)
                .allowMainThreadQueries()
                .build()
    }
}
