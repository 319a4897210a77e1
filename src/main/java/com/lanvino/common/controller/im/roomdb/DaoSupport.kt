package com.lanvino.common.controller.im.roomdb

import android.content.ContentValues
import android.database.Cursor
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SimpleSQLiteQuery
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * What the data access objects of the IM databases share: queries with bound arguments, writes in
 * transactions (so the invalidation tracker sees them), and flowables that query again whenever
 * one of their tables changes.
 */
internal class DaoSupport(private val db: RoomDatabase) {

    fun <T> query(sql: String, args: Array<Any?>, map: (Cursor) -> T): MutableList<T> {
        db.query(SimpleSQLiteQuery(sql, args)).use { c ->
            val result = ArrayList<T>(c.count)
            while (c.moveToNext()) result.add(map(c))
            return result
        }
    }

    fun <T> queryOne(sql: String, args: Array<Any?>, map: (Cursor) -> T): T? = query(sql, args, map).firstOrNull()

    /** The first column of the first row as an int; 0 when there is no row or it is null. */
    fun queryInt(sql: String, args: Array<Any?>): Int =
        queryOne(sql, args) { if (it.isNull(0)) 0 else it.getInt(0) } ?: 0

    /** Runs a statement in a transaction; returns the number of rows it changed. */
    fun execute(sql: String, args: Array<Any?>): Int = db.runInTransaction<Int> {
        val statement = db.compileStatement(sql)
        bindAll(statement, args)
        statement.executeUpdateDelete()
    }

    fun insert(table: String, values: ContentValues, conflict: Int): Long = db.runInTransaction<Long> {
        db.openHelper.writableDatabase.insert(table, conflict, values)
    }

    fun update(table: String, values: ContentValues, conflict: Int, where: String, args: Array<Any?>): Int =
        db.runInTransaction<Int> {
            db.openHelper.writableDatabase.update(table, conflict, values, where, args)
        }

    fun delete(table: String, where: String, args: Array<Any?>): Int = db.runInTransaction<Int> {
        db.openHelper.writableDatabase.delete(table, where, args)
    }

    fun <T> transaction(body: () -> T): T = db.runInTransaction<T> { body() }

    /** Emits [read] at once and again after every change of [tables]; null results are skipped. */
    fun <T : Any> flowable(tables: Array<String>, read: () -> T?): Flowable<T> =
        Flowable.create<T>({ emitter ->
            val observer = object : InvalidationTracker.Observer(tables) {
                override fun onInvalidated(tables: Set<String>) {
                    if (!emitter.isCancelled) read()?.let { emitter.onNext(it) }
                }
            }
            db.invalidationTracker.addObserver(observer)
            emitter.setCancellable { db.invalidationTracker.removeObserver(observer) }
            if (!emitter.isCancelled) read()?.let { emitter.onNext(it) }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())

    fun <T : Any> single(read: () -> T): Single<T> = Single.fromCallable { read() }

    fun <T : Any> maybe(read: () -> T?): Maybe<T> = Maybe.fromCallable { read() }

    private fun bindAll(statement: androidx.sqlite.db.SupportSQLiteStatement, args: Array<Any?>) {
        args.forEachIndexed { i, value ->
            when (value) {
                null -> statement.bindNull(i + 1)
                is String -> statement.bindString(i + 1, value)
                is Boolean -> statement.bindLong(i + 1, if (value) 1 else 0)
                is Number -> statement.bindLong(i + 1, value.toLong())
                is ByteArray -> statement.bindBlob(i + 1, value)
                else -> statement.bindString(i + 1, value.toString())
            }
        }
    }

    companion object {
        /**
         * The open helper of a database whose Room implementation is written by hand: [create] makes
         * its tables, a destructive migration drops [tables], and [onOpen] hands the opened database
         * to Room (RoomDatabase's protected members, which only the subclass reaches).
         */
        fun openHelper(config: DatabaseConfiguration, version: Int, identityHash: String, tables: Array<String>,
                       onOpen: (SupportSQLiteDatabase) -> Unit, create: (SupportSQLiteDatabase) -> Unit): SupportSQLiteOpenHelper {
            val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(version) {
                override fun createAllTables(db: SupportSQLiteDatabase) = create(db)

                override fun dropAllTables(db: SupportSQLiteDatabase) {
                    for (table in tables) db.execSQL("DROP TABLE IF EXISTS `$table`")
                }

                override fun onCreate(db: SupportSQLiteDatabase) {}

                override fun onOpen(db: SupportSQLiteDatabase) = onOpen(db)

                override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult =
                    RoomOpenHelper.ValidationResult(true, null)
            }, identityHash, identityHash)
            val configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build()
            return config.sqliteOpenHelperFactory.create(configuration)
        }

        /** Deletes every row of [tables], in one transaction. */
        fun RoomDatabase.clearTables(tables: Array<String>) = runInTransaction {
            for (table in tables) openHelper.writableDatabase.execSQL("DELETE FROM `$table`")
        }

        /** "?,?,?" for n values (a lone "NULL" when there are none, so IN () stays valid SQL). */
        fun placeholders(n: Int): String = if (n == 0) "NULL" else List(n) { "?" }.joinToString(",")

        fun Cursor.str(column: String): String = getString(getColumnIndexOrThrow(column)) ?: ""
        fun Cursor.strOrNull(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
        fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
        fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))
        fun Cursor.bool(column: String): Boolean = getInt(getColumnIndexOrThrow(column)) != 0
    }
}
