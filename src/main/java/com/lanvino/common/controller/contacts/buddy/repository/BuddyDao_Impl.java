/*
 * Persists XmppBuddyEntity rows in the buddies table through Room. The constructor prepares an
 * insert adapter, a delete-by-id adapter, an update-by-id adapter and a shared delete-all
 * statement, all bound to the one RoomDatabase. Each write method wraps its adapter or statement
 * in a transaction that commits only when no exception escapes. The three read methods run a
 * pooled query without a transaction and map the same thirteen columns into XmppBuddyEntity
 * objects, turning SQL NULL into Java null. They close the cursor and return the query object to
 * the pool in a finally block.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class BuddyDao_Impl implements BuddyDao {
  /**
   * Database that every adapter and statement is bound to; it also provides the transaction calls
   * and the query entry point used by each method.
   */
  private final RoomDatabase __db;

  /**
   * Binds all thirteen entity columns into the INSERT OR REPLACE statement; used only by insert.
   */
  private final EntityInsertionAdapter<XmppBuddyEntity> __insertionAdapterOfXmppBuddyEntity;

  /**
   * Binds only the id into the DELETE statement; used only by delete.
   */
  private final EntityDeletionOrUpdateAdapter<XmppBuddyEntity> __deletionAdapterOfXmppBuddyEntity;

  /**
   * Binds all thirteen columns, then the id again for the WHERE clause; used only by update.
   */
  private final EntityDeletionOrUpdateAdapter<XmppBuddyEntity> __updateAdapterOfXmppBuddyEntity;

  /**
   * Reusable compiled DELETE with no WHERE clause, which must be acquired and released around each
   * use, as deleteAllInTable does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInTable;

  /**
   * Builds the adapters and the shared statement once. Each holds only its query text and bind
   * logic until a method runs it.
   */
  public BuddyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfXmppBuddyEntity = new EntityInsertionAdapter<XmppBuddyEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes and replaces a row that collides on a unique constraint, such as the
        // same id, instead of failing. nullif(?, 0) turns an id of 0 into NULL, so SQLite can
        // assign the id when id is the integer primary key.
        return "INSERT OR REPLACE INTO `buddies` (`id`,`account_identifier`,`bare_jid`,`display_name`,`vc_given_name`,`vc_middle_name`,`vc_family_name`,`vc_formatted_name`,`vc_organization`,`vc_softphone`,`vc_url`,`vc_collab`,`vc_avatar`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
        // Placeholder positions are 1-based and follow the column list in the query text. Adding
        // or reordering a column means changing both the query and these indexes.
        stmt.bindLong(1, value.getId());
        // Null fields go through bindNull, and the string and blob bind calls receive only
        // non-null values; the same branch repeats for every nullable column.
        if (value.getAccountIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountIdentifier());
        }
        if (value.getBareJid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBareJid());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDisplayName());
        }
        if (value.getVcardGivenName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVcardGivenName());
        }
        if (value.getVcardMiddleName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVcardMiddleName());
        }
        if (value.getVcardFamilyName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVcardFamilyName());
        }
        if (value.getVcardFormattedName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVcardFormattedName());
        }
        if (value.getVcardOrganization() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getVcardOrganization());
        }
        if (value.getVcardSoftphone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVcardSoftphone());
        }
        if (value.getVcardUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVcardUrl());
        }
        if (value.getVcardCollab() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVcardCollab());
        }
        if (value.getVcardAvatar() == null) {
          stmt.bindNull(13);
        } else {
          // The avatar is the one binary column, so it is bound as a blob here and read back with
          // getBlob in the queries.
          stmt.bindBlob(13, value.getVcardAvatar());
        }
      }
    };
    this.__deletionAdapterOfXmppBuddyEntity = new EntityDeletionOrUpdateAdapter<XmppBuddyEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so an entity whose id is not in the table deletes nothing.
        return "DELETE FROM `buddies` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfXmppBuddyEntity = new EntityDeletionOrUpdateAdapter<XmppBuddyEntity>(__db) {
      @Override
      public String createQuery() {
        // Also sets id, to the same value the WHERE clause matches, so the row keeps its id. OR
        // REPLACE resolves a unique-constraint clash by removing the conflicting row.
        return "UPDATE OR REPLACE `buddies` SET `id` = ?,`account_identifier` = ?,`bare_jid` = ?,`display_name` = ?,`vc_given_name` = ?,`vc_middle_name` = ?,`vc_family_name` = ?,`vc_formatted_name` = ?,`vc_organization` = ?,`vc_softphone` = ?,`vc_url` = ?,`vc_collab` = ?,`vc_avatar` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XmppBuddyEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getAccountIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccountIdentifier());
        }
        if (value.getBareJid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBareJid());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDisplayName());
        }
        if (value.getVcardGivenName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVcardGivenName());
        }
        if (value.getVcardMiddleName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVcardMiddleName());
        }
        if (value.getVcardFamilyName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVcardFamilyName());
        }
        if (value.getVcardFormattedName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVcardFormattedName());
        }
        if (value.getVcardOrganization() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getVcardOrganization());
        }
        if (value.getVcardSoftphone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVcardSoftphone());
        }
        if (value.getVcardUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVcardUrl());
        }
        if (value.getVcardCollab() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVcardCollab());
        }
        if (value.getVcardAvatar() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindBlob(13, value.getVcardAvatar());
        }
        // Position 14 is the WHERE id; e.g. an entity with id 5 binds 5 at positions 1 and 14 and
        // updates only row 5.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllInTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in buddies is removed, across all accounts.
        final String _query = "\nDELETE\nFROM buddies\n    ";
        return _query;
      }
    };
  }

  @Override
  public long insert(final XmppBuddyEntity entity) {
    // Room's guard before blocking database work; it throws rather than run this call against a
    // suspending transaction in progress.
    __db.assertNotSuspendingTransaction();
    // Makes the insert commit or roll back as a unit. endTransaction in finally rolls back when
    // setTransactionSuccessful was not reached because the adapter threw.
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replacing row, which for an entity with id 0 is the
      // id SQLite assigned.
      final long _result = __insertionAdapterOfXmppBuddyEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final XmppBuddyEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfXmppBuddyEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final XmppBuddyEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfXmppBuddyEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllInTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement returns for reuse even when executing it throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInTable.acquire();
    __db.beginTransaction();
    try {
      // Executes the table-wide DELETE; the number of removed rows is not passed back to the
      // caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllInTable.release(_stmt);
    }
  }

  @Override
  public List<XmppBuddyEntity> getAllBuddies() {
    final String _sql = "\nSELECT *\nFROM buddies\n";
    // Pooled query object with zero bound arguments, released in the finally block so the pool can
    // reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag leaves the cursor uncopied and null means no cancellation signal; the read
    // runs outside any transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop. A missing column throws
      // instead of letting the loop read a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "account_identifier");
      final int _cursorIndexOfBareJid = CursorUtil.getColumnIndexOrThrow(_cursor, "bare_jid");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfVcardGivenName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_given_name");
      final int _cursorIndexOfVcardMiddleName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_middle_name");
      final int _cursorIndexOfVcardFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_family_name");
      final int _cursorIndexOfVcardFormattedName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_formatted_name");
      final int _cursorIndexOfVcardOrganization = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_organization");
      final int _cursorIndexOfVcardSoftphone = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_softphone");
      final int _cursorIndexOfVcardUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_url");
      final int _cursorIndexOfVcardCollab = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_collab");
      final int _cursorIndexOfVcardAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_avatar");
      // Sized to the cursor's row count so the list does not grow while rows are added.
      final List<XmppBuddyEntity> _result = new ArrayList<XmppBuddyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpId;
        // id is read as a primitive long, so it has no null branch.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpAccountIdentifier;
        // Each nullable column is checked with isNull first so a SQL NULL reaches the entity as
        // Java null; every remaining column repeats this pattern.
        if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
          _tmpAccountIdentifier = null;
        } else {
          _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
        }
        final String _tmpBareJid;
        if (_cursor.isNull(_cursorIndexOfBareJid)) {
          _tmpBareJid = null;
        } else {
          _tmpBareJid = _cursor.getString(_cursorIndexOfBareJid);
        }
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpVcardGivenName;
        if (_cursor.isNull(_cursorIndexOfVcardGivenName)) {
          _tmpVcardGivenName = null;
        } else {
          _tmpVcardGivenName = _cursor.getString(_cursorIndexOfVcardGivenName);
        }
        final String _tmpVcardMiddleName;
        if (_cursor.isNull(_cursorIndexOfVcardMiddleName)) {
          _tmpVcardMiddleName = null;
        } else {
          _tmpVcardMiddleName = _cursor.getString(_cursorIndexOfVcardMiddleName);
        }
        final String _tmpVcardFamilyName;
        if (_cursor.isNull(_cursorIndexOfVcardFamilyName)) {
          _tmpVcardFamilyName = null;
        } else {
          _tmpVcardFamilyName = _cursor.getString(_cursorIndexOfVcardFamilyName);
        }
        final String _tmpVcardFormattedName;
        if (_cursor.isNull(_cursorIndexOfVcardFormattedName)) {
          _tmpVcardFormattedName = null;
        } else {
          _tmpVcardFormattedName = _cursor.getString(_cursorIndexOfVcardFormattedName);
        }
        final String _tmpVcardOrganization;
        if (_cursor.isNull(_cursorIndexOfVcardOrganization)) {
          _tmpVcardOrganization = null;
        } else {
          _tmpVcardOrganization = _cursor.getString(_cursorIndexOfVcardOrganization);
        }
        final String _tmpVcardSoftphone;
        if (_cursor.isNull(_cursorIndexOfVcardSoftphone)) {
          _tmpVcardSoftphone = null;
        } else {
          _tmpVcardSoftphone = _cursor.getString(_cursorIndexOfVcardSoftphone);
        }
        final String _tmpVcardUrl;
        if (_cursor.isNull(_cursorIndexOfVcardUrl)) {
          _tmpVcardUrl = null;
        } else {
          _tmpVcardUrl = _cursor.getString(_cursorIndexOfVcardUrl);
        }
        final String _tmpVcardCollab;
        if (_cursor.isNull(_cursorIndexOfVcardCollab)) {
          _tmpVcardCollab = null;
        } else {
          _tmpVcardCollab = _cursor.getString(_cursorIndexOfVcardCollab);
        }
        final byte[] _tmpVcardAvatar;
        if (_cursor.isNull(_cursorIndexOfVcardAvatar)) {
          _tmpVcardAvatar = null;
        } else {
          _tmpVcardAvatar = _cursor.getBlob(_cursorIndexOfVcardAvatar);
        }
        // Arguments are passed positionally, so they must follow the entity constructor's
        // parameter order exactly, all thirteen of them.
        _result.add(new XmppBuddyEntity(_tmpId,_tmpAccountIdentifier,_tmpBareJid,_tmpDisplayName,_tmpVcardGivenName,_tmpVcardMiddleName,_tmpVcardFamilyName,_tmpVcardFormattedName,_tmpVcardOrganization,_tmpVcardSoftphone,_tmpVcardUrl,_tmpVcardCollab,_tmpVcardAvatar));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally frees both even when mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<XmppBuddyEntity> getAllBuddies(List<String> accounts) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append("\n");
    _stringBuilder.append("FROM buddies");
    _stringBuilder.append("\n");
    _stringBuilder.append("WHERE account_identifier IN (");
    // A null list throws NullPointerException here. An empty list gives IN () with no
    // placeholders, which SQLite treats as matching nothing, so the result is empty.
    final int _inputSize = accounts.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of placeholders, so the acquired statement can hold
    // every bound account.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : accounts) {
      // A null entry binds NULL, and account_identifier IN (NULL) is never true, so that entry
      // matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // From here the column lookup and row mapping are the same as in getAllBuddies(); only the
    // filter differs.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "account_identifier");
      final int _cursorIndexOfBareJid = CursorUtil.getColumnIndexOrThrow(_cursor, "bare_jid");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfVcardGivenName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_given_name");
      final int _cursorIndexOfVcardMiddleName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_middle_name");
      final int _cursorIndexOfVcardFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_family_name");
      final int _cursorIndexOfVcardFormattedName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_formatted_name");
      final int _cursorIndexOfVcardOrganization = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_organization");
      final int _cursorIndexOfVcardSoftphone = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_softphone");
      final int _cursorIndexOfVcardUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_url");
      final int _cursorIndexOfVcardCollab = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_collab");
      final int _cursorIndexOfVcardAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_avatar");
      final List<XmppBuddyEntity> _result = new ArrayList<XmppBuddyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpAccountIdentifier;
        if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
          _tmpAccountIdentifier = null;
        } else {
          _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
        }
        final String _tmpBareJid;
        if (_cursor.isNull(_cursorIndexOfBareJid)) {
          _tmpBareJid = null;
        } else {
          _tmpBareJid = _cursor.getString(_cursorIndexOfBareJid);
        }
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpVcardGivenName;
        if (_cursor.isNull(_cursorIndexOfVcardGivenName)) {
          _tmpVcardGivenName = null;
        } else {
          _tmpVcardGivenName = _cursor.getString(_cursorIndexOfVcardGivenName);
        }
        final String _tmpVcardMiddleName;
        if (_cursor.isNull(_cursorIndexOfVcardMiddleName)) {
          _tmpVcardMiddleName = null;
        } else {
          _tmpVcardMiddleName = _cursor.getString(_cursorIndexOfVcardMiddleName);
        }
        final String _tmpVcardFamilyName;
        if (_cursor.isNull(_cursorIndexOfVcardFamilyName)) {
          _tmpVcardFamilyName = null;
        } else {
          _tmpVcardFamilyName = _cursor.getString(_cursorIndexOfVcardFamilyName);
        }
        final String _tmpVcardFormattedName;
        if (_cursor.isNull(_cursorIndexOfVcardFormattedName)) {
          _tmpVcardFormattedName = null;
        } else {
          _tmpVcardFormattedName = _cursor.getString(_cursorIndexOfVcardFormattedName);
        }
        final String _tmpVcardOrganization;
        if (_cursor.isNull(_cursorIndexOfVcardOrganization)) {
          _tmpVcardOrganization = null;
        } else {
          _tmpVcardOrganization = _cursor.getString(_cursorIndexOfVcardOrganization);
        }
        final String _tmpVcardSoftphone;
        if (_cursor.isNull(_cursorIndexOfVcardSoftphone)) {
          _tmpVcardSoftphone = null;
        } else {
          _tmpVcardSoftphone = _cursor.getString(_cursorIndexOfVcardSoftphone);
        }
        final String _tmpVcardUrl;
        if (_cursor.isNull(_cursorIndexOfVcardUrl)) {
          _tmpVcardUrl = null;
        } else {
          _tmpVcardUrl = _cursor.getString(_cursorIndexOfVcardUrl);
        }
        final String _tmpVcardCollab;
        if (_cursor.isNull(_cursorIndexOfVcardCollab)) {
          _tmpVcardCollab = null;
        } else {
          _tmpVcardCollab = _cursor.getString(_cursorIndexOfVcardCollab);
        }
        final byte[] _tmpVcardAvatar;
        if (_cursor.isNull(_cursorIndexOfVcardAvatar)) {
          _tmpVcardAvatar = null;
        } else {
          _tmpVcardAvatar = _cursor.getBlob(_cursorIndexOfVcardAvatar);
        }
        // Each matching row becomes one entity, added in cursor order.
        _result.add(new XmppBuddyEntity(_tmpId,_tmpAccountIdentifier,_tmpBareJid,_tmpDisplayName,_tmpVcardGivenName,_tmpVcardMiddleName,_tmpVcardFamilyName,_tmpVcardFormattedName,_tmpVcardOrganization,_tmpVcardSoftphone,_tmpVcardUrl,_tmpVcardCollab,_tmpVcardAvatar));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public XmppBuddyEntity getBuddy(String account, String buddyBareJid) {
    final String _sql = "\nSELECT *\nFROM buddies\nWHERE account_identifier = ? AND bare_jid = ?\n";
    // Two arguments: the account at position 1 and the bare JID at position 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding NULL makes the = comparison never true, so a null account or a null JID always
    // yields a null result.
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    _argIndex = 2;
    if (buddyBareJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, buddyBareJid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAccountIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "account_identifier");
      final int _cursorIndexOfBareJid = CursorUtil.getColumnIndexOrThrow(_cursor, "bare_jid");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfVcardGivenName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_given_name");
      final int _cursorIndexOfVcardMiddleName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_middle_name");
      final int _cursorIndexOfVcardFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_family_name");
      final int _cursorIndexOfVcardFormattedName = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_formatted_name");
      final int _cursorIndexOfVcardOrganization = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_organization");
      final int _cursorIndexOfVcardSoftphone = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_softphone");
      final int _cursorIndexOfVcardUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_url");
      final int _cursorIndexOfVcardCollab = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_collab");
      final int _cursorIndexOfVcardAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "vc_avatar");
      final XmppBuddyEntity _result;
      // Only the first row is mapped; if several rows share the account and JID, the rest are
      // ignored.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpAccountIdentifier;
        if (_cursor.isNull(_cursorIndexOfAccountIdentifier)) {
          _tmpAccountIdentifier = null;
        } else {
          _tmpAccountIdentifier = _cursor.getString(_cursorIndexOfAccountIdentifier);
        }
        final String _tmpBareJid;
        if (_cursor.isNull(_cursorIndexOfBareJid)) {
          _tmpBareJid = null;
        } else {
          _tmpBareJid = _cursor.getString(_cursorIndexOfBareJid);
        }
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final String _tmpVcardGivenName;
        if (_cursor.isNull(_cursorIndexOfVcardGivenName)) {
          _tmpVcardGivenName = null;
        } else {
          _tmpVcardGivenName = _cursor.getString(_cursorIndexOfVcardGivenName);
        }
        final String _tmpVcardMiddleName;
        if (_cursor.isNull(_cursorIndexOfVcardMiddleName)) {
          _tmpVcardMiddleName = null;
        } else {
          _tmpVcardMiddleName = _cursor.getString(_cursorIndexOfVcardMiddleName);
        }
        final String _tmpVcardFamilyName;
        if (_cursor.isNull(_cursorIndexOfVcardFamilyName)) {
          _tmpVcardFamilyName = null;
        } else {
          _tmpVcardFamilyName = _cursor.getString(_cursorIndexOfVcardFamilyName);
        }
        final String _tmpVcardFormattedName;
        if (_cursor.isNull(_cursorIndexOfVcardFormattedName)) {
          _tmpVcardFormattedName = null;
        } else {
          _tmpVcardFormattedName = _cursor.getString(_cursorIndexOfVcardFormattedName);
        }
        final String _tmpVcardOrganization;
        if (_cursor.isNull(_cursorIndexOfVcardOrganization)) {
          _tmpVcardOrganization = null;
        } else {
          _tmpVcardOrganization = _cursor.getString(_cursorIndexOfVcardOrganization);
        }
        final String _tmpVcardSoftphone;
        if (_cursor.isNull(_cursorIndexOfVcardSoftphone)) {
          _tmpVcardSoftphone = null;
        } else {
          _tmpVcardSoftphone = _cursor.getString(_cursorIndexOfVcardSoftphone);
        }
        final String _tmpVcardUrl;
        if (_cursor.isNull(_cursorIndexOfVcardUrl)) {
          _tmpVcardUrl = null;
        } else {
          _tmpVcardUrl = _cursor.getString(_cursorIndexOfVcardUrl);
        }
        final String _tmpVcardCollab;
        if (_cursor.isNull(_cursorIndexOfVcardCollab)) {
          _tmpVcardCollab = null;
        } else {
          _tmpVcardCollab = _cursor.getString(_cursorIndexOfVcardCollab);
        }
        final byte[] _tmpVcardAvatar;
        if (_cursor.isNull(_cursorIndexOfVcardAvatar)) {
          _tmpVcardAvatar = null;
        } else {
          _tmpVcardAvatar = _cursor.getBlob(_cursorIndexOfVcardAvatar);
        }
        _result = new XmppBuddyEntity(_tmpId,_tmpAccountIdentifier,_tmpBareJid,_tmpDisplayName,_tmpVcardGivenName,_tmpVcardMiddleName,_tmpVcardFamilyName,_tmpVcardFormattedName,_tmpVcardOrganization,_tmpVcardSoftphone,_tmpVcardUrl,_tmpVcardCollab,_tmpVcardAvatar);
      } else {
        // No matching row gives null rather than an exception, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      // Released in finally, as in the list queries, so the pooled statement is returned even on
      // error.
      _cursor.close();
      _statement.release();
    }
  }
}
