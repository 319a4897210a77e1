/*
 * Reads and writes the vCard email rows of stored buddies through the database's writable handle.
 * `insertAll` binds each entity field to a numbered parameter, and `query` maps cursor columns
 * back to entities, both in the order of `COLUMNS`. Nullable Boolean type flags are stored as
 * NULL, 0 or 1.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the vcard_emails table; inserts run in one transaction, values are bound as
 * parameters.
 */
public final class VCardEmailDao_Impl implements VCardEmailDao {
  /**
   * The cursor index in `query` and the parameter index in `insertAll` (cursor index plus one)
   * both follow this order. For example, `is_preferred` is cursor column 3 and insert parameter 4,
   * so reordering here means changing both methods.
   */
  private static final String COLUMNS = "`id`,`xmpp_buddy_id`,`email_address`,`is_preferred`,`type_home`,`type_work`,`type_internet`,`type_x400`";

  private final RoomDatabase __db;

  public VCardEmailDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /**
   * The handle is fetched from the open helper on every call. The first call creates the tables
   * through the database's `onCreate`.
   */
  private SupportSQLiteDatabase db() {
    return __db.getOpenHelper().getWritableDatabase();
  }

  @Override
  public List<VCardEmailEntity> getAllEmails() {
    return query("SELECT " + COLUMNS + " FROM `vcard_emails`", new Object[0]);
  }

  @Override
  public List<VCardEmailEntity> getAllEmailsForBuddy(long idOfBuddy) {
    return query("SELECT " + COLUMNS + " FROM `vcard_emails` WHERE `xmpp_buddy_id` = ?", new Object[] {idOfBuddy});
  }

  @Override
  public void insertAll(List<VCardEmailEntity> rows) {
    final SupportSQLiteDatabase db = db();
    db.beginTransaction();
    try {
      // The statement is compiled once and rebound for each row.
      final SupportSQLiteStatement stmt = db.compileStatement("INSERT INTO `vcard_emails` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?)");
      for (VCardEmailEntity row : rows) {
        stmt.clearBindings();
        // Binding NULL to the INTEGER PRIMARY KEY makes SQLite assign the next AUTOINCREMENT id.
        // The entity's own `id` is ignored, so a row built with id 0 still gets a fresh id.
        stmt.bindNull(1);
        stmt.bindLong(2, row.getXmppBuddyId());
        if (row.getEmailAddress() == null) stmt.bindNull(3); else stmt.bindString(3, row.getEmailAddress());
        // Each nullable flag keeps three states: null is written as NULL, true as 1 and false as
        // 0.
        if (row.isPreferred() == null) stmt.bindNull(4); else stmt.bindLong(4, row.isPreferred() ? 1 : 0);
        if (row.getTypeHome() == null) stmt.bindNull(5); else stmt.bindLong(5, row.getTypeHome() ? 1 : 0);
        if (row.getTypeWork() == null) stmt.bindNull(6); else stmt.bindLong(6, row.getTypeWork() ? 1 : 0);
        if (row.getTypeInternet() == null) stmt.bindNull(7); else stmt.bindLong(7, row.getTypeInternet() ? 1 : 0);
        if (row.getTypeX400() == null) stmt.bindNull(8); else stmt.bindLong(8, row.getTypeX400() ? 1 : 0);
        stmt.executeInsert();
      }
      // Rows are committed only if every row was inserted. If any row throws, `endTransaction`
      // rolls back the whole list. An empty list commits nothing.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteForBuddy(long idOfBuddy) {
    // Removes only the email rows of that one buddy.
    db().execSQL("DELETE FROM `vcard_emails` WHERE `xmpp_buddy_id` = ?", new Object[] {idOfBuddy});
  }

  @Override
  public void deleteAllInTable() {
    db().execSQL("DELETE FROM `vcard_emails`");
  }

  private List<VCardEmailEntity> query(String sql, Object[] args) {
    final List<VCardEmailEntity> result = new ArrayList<>();
    // try-with-resources closes the cursor even when mapping a row throws.
    try (Cursor cursor = db().query(new SimpleSQLiteQuery(sql, args))) {
      while (cursor.moveToNext()) {
        // Any nonzero integer reads back as true and NULL reads back as null. A stored 1, 0 or
        // NULL therefore round-trips to true, false or null.
        result.add(new VCardEmailEntity(cursor.getLong(0),
            cursor.getLong(1),
            cursor.isNull(2) ? null : cursor.getString(2),
            cursor.isNull(3) ? null : cursor.getInt(3) != 0,
            cursor.isNull(4) ? null : cursor.getInt(4) != 0,
            cursor.isNull(5) ? null : cursor.getInt(5) != 0,
            cursor.isNull(6) ? null : cursor.getInt(6) != 0,
            cursor.isNull(7) ? null : cursor.getInt(7) != 0));
      }
    }
    return result;
  }
}
