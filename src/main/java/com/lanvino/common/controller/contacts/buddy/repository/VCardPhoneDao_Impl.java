/*
 * Reads and writes the vCard telephone rows of stored buddies. `insertAll` binds each entity field
 * to a numbered parameter, and `query` rebuilds entities from cursor columns, both in the order of
 * `COLUMNS`. The number and its eleven type flags plus the preferred flag are nullable, and flags
 * are stored as NULL, 0 or 1. Inserts for one list share a transaction.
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
 * Data access for the vcard_phones table; inserts run in one transaction, values are bound as
 * parameters.
 */
public final class VCardPhoneDao_Impl implements VCardPhoneDao {
  /**
   * The cursor index in `query` and the parameter index in `insertAll` (cursor index plus one)
   * both depend on this order. For example, `type_fax` is cursor column 8 and insert parameter 9,
   * so adding or moving a column means updating both places and the placeholder count.
   */
  private static final String COLUMNS = "`id`,`xmpp_buddy_id`,`phone_number`,`is_preferred`,`type_cell`,`type_home`,`type_work`,`type_voice`,`type_fax`,`type_pager`,`type_video`,`type_bbs`,`type_modem`,`type_isdn`,`type_pcs`";

  private final RoomDatabase __db;

  public VCardPhoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /**
   * This is a fresh lookup on every call. The first call opens the database and runs the schema
   * creation.
   */
  private SupportSQLiteDatabase db() {
    return __db.getOpenHelper().getWritableDatabase();
  }

  @Override
  public List<VCardPhoneEntity> getAllPhones() {
    // There are no arguments, so every phone row of every buddy is returned.
    return query("SELECT " + COLUMNS + " FROM `vcard_phones`", new Object[0]);
  }

  @Override
  public List<VCardPhoneEntity> getAllPhonesForBuddy(long idOfBuddy) {
    return query("SELECT " + COLUMNS + " FROM `vcard_phones` WHERE `xmpp_buddy_id` = ?", new Object[] {idOfBuddy});
  }

  @Override
  public void insertAll(List<VCardPhoneEntity> rows) {
    final SupportSQLiteDatabase db = db();
    db.beginTransaction();
    try {
      // The statement is compiled once, and `clearBindings` resets it before each row so no value
      // carries over.
      final SupportSQLiteStatement stmt = db.compileStatement("INSERT INTO `vcard_phones` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
      for (VCardPhoneEntity row : rows) {
        stmt.clearBindings();
        // NULL in the AUTOINCREMENT key lets SQLite pick the id. Whatever `id` the entity holds is
        // not stored.
        stmt.bindNull(1);
        stmt.bindLong(2, row.getXmppBuddyId());
        if (row.getPhoneNumber() == null) stmt.bindNull(3); else stmt.bindString(3, row.getPhoneNumber());
        // Each flag is stored as NULL when unknown, otherwise as 1 for true and 0 for false. For
        // example, `typeCell = false` stores 0, not NULL.
        if (row.isPreferred() == null) stmt.bindNull(4); else stmt.bindLong(4, row.isPreferred() ? 1 : 0);
        if (row.getTypeCell() == null) stmt.bindNull(5); else stmt.bindLong(5, row.getTypeCell() ? 1 : 0);
        if (row.getTypeHome() == null) stmt.bindNull(6); else stmt.bindLong(6, row.getTypeHome() ? 1 : 0);
        if (row.getTypeWork() == null) stmt.bindNull(7); else stmt.bindLong(7, row.getTypeWork() ? 1 : 0);
        if (row.getTypeVoice() == null) stmt.bindNull(8); else stmt.bindLong(8, row.getTypeVoice() ? 1 : 0);
        if (row.getTypeFax() == null) stmt.bindNull(9); else stmt.bindLong(9, row.getTypeFax() ? 1 : 0);
        if (row.getTypePager() == null) stmt.bindNull(10); else stmt.bindLong(10, row.getTypePager() ? 1 : 0);
        if (row.getTypeVideo() == null) stmt.bindNull(11); else stmt.bindLong(11, row.getTypeVideo() ? 1 : 0);
        if (row.getTypeBbs() == null) stmt.bindNull(12); else stmt.bindLong(12, row.getTypeBbs() ? 1 : 0);
        if (row.getTypeModem() == null) stmt.bindNull(13); else stmt.bindLong(13, row.getTypeModem() ? 1 : 0);
        if (row.getTypeIsdn() == null) stmt.bindNull(14); else stmt.bindLong(14, row.getTypeIsdn() ? 1 : 0);
        if (row.getTypePcs() == null) stmt.bindNull(15); else stmt.bindLong(15, row.getTypePcs() ? 1 : 0);
        stmt.executeInsert();
      }
      // Marks the transaction successful only after the last row. An exception before this point
      // makes `endTransaction` roll back every row of the list.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteForBuddy(long idOfBuddy) {
    // Removes just the phones of the given buddy id.
    db().execSQL("DELETE FROM `vcard_phones` WHERE `xmpp_buddy_id` = ?", new Object[] {idOfBuddy});
  }

  @Override
  public void deleteAllInTable() {
    // Empties the phone table for all buddies.
    db().execSQL("DELETE FROM `vcard_phones`");
  }

  private List<VCardPhoneEntity> query(String sql, Object[] args) {
    final List<VCardPhoneEntity> result = new ArrayList<>();
    // The cursor is closed by try-with-resources whether the loop finishes or throws.
    try (Cursor cursor = db().query(new SimpleSQLiteQuery(sql, args))) {
      while (cursor.moveToNext()) {
        // The constructor arguments follow cursor columns 0 to 14. Flags read as null for NULL,
        // and otherwise as true for any nonzero value.
        result.add(new VCardPhoneEntity(cursor.getLong(0),
            cursor.getLong(1),
            cursor.isNull(2) ? null : cursor.getString(2),
            cursor.isNull(3) ? null : cursor.getInt(3) != 0,
            cursor.isNull(4) ? null : cursor.getInt(4) != 0,
            cursor.isNull(5) ? null : cursor.getInt(5) != 0,
            cursor.isNull(6) ? null : cursor.getInt(6) != 0,
            cursor.isNull(7) ? null : cursor.getInt(7) != 0,
            cursor.isNull(8) ? null : cursor.getInt(8) != 0,
            cursor.isNull(9) ? null : cursor.getInt(9) != 0,
            cursor.isNull(10) ? null : cursor.getInt(10) != 0,
            cursor.isNull(11) ? null : cursor.getInt(11) != 0,
            cursor.isNull(12) ? null : cursor.getInt(12) != 0,
            cursor.isNull(13) ? null : cursor.getInt(13) != 0,
            cursor.isNull(14) ? null : cursor.getInt(14) != 0));
      }
    }
    return result;
  }
}
