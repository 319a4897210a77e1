package com.lanvino.common.kotlin

import androidx.room.RoomDatabase
import androidx.room.migration.Migration

/** Adds the migrations of a list to the builder. */
fun <T : RoomDatabase> RoomDatabase.Builder<T>.addMigrationsList(migrations: List<Migration>): RoomDatabase.Builder<T> =
    addMigrations(*migrations.toTypedArray())
