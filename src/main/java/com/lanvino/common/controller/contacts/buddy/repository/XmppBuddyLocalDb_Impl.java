/*
 * Creates the SQLite schema for stored buddies and their vCard emails and phones, and hands out
 * one lazily created DAO per table. `createOpenHelper` supplies the callback that creates the
 * three tables the first time the file is opened. The DAOs reach the database through this
 * instance's open helper. `clearAllTables` empties all three tables in one transaction.
 */
package com.lanvino.common.controller.contacts.buddy.repository;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The implementation of {@link XmppBuddyLocalDb} that Room looks up by name: it creates the three
 * tables the DAOs read and write, and hands out the DAOs.
 */
public final class XmppBuddyLocalDb_Impl extends XmppBuddyLocalDb {
  /**
   * `volatile` makes the double-checked locking in the getters publish a fully built DAO to other
   * threads.
   */
  private volatile BuddyDao _buddyDao;
  private volatile VCardEmailDao _vCardEmailDao;
  private volatile VCardPhoneDao _vCardPhoneDao;

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // Schema version 1 is passed to the callback. `onCreate` runs only when the database file does
    // not yet exist.
    final SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // Only `id` is unique here, so the REPLACE strategy of `BuddyDao.insert` can conflict only
        // on `id`, not on the account and bare JID pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS `buddies` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_identifier` TEXT NOT NULL, `bare_jid` TEXT NOT NULL, `display_name` TEXT, `vc_given_name` TEXT, `vc_middle_name` TEXT, `vc_family_name` TEXT, `vc_formatted_name` TEXT, `vc_organization` TEXT, `vc_softphone` TEXT, `vc_url` TEXT, `vc_collab` TEXT, `vc_avatar` BLOB)");
        // `xmpp_buddy_id` is a plain integer column with no foreign key to `buddies`.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vcard_emails` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xmpp_buddy_id` INTEGER NOT NULL, `email_address` TEXT, `is_preferred` INTEGER, `type_home` INTEGER, `type_work` INTEGER, `type_internet` INTEGER, `type_x400` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `vcard_phones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `xmpp_buddy_id` INTEGER NOT NULL, `phone_number` TEXT, `is_preferred` INTEGER, `type_cell` INTEGER, `type_home` INTEGER, `type_work` INTEGER, `type_voice` INTEGER, `type_fax` INTEGER, `type_pager` INTEGER, `type_video` INTEGER, `type_bbs` INTEGER, `type_modem` INTEGER, `type_isdn` INTEGER, `type_pcs` INTEGER)");
      }

      @Override
      public void onUpgrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    // The database file name comes from the configuration, and the configured factory builds the
    // helper.
    return config.sqliteOpenHelperFactory.create(
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build());
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These are the tables whose writes the tracker reports to observers.
    return new InvalidationTracker(this, "buddies", "vcard_emails", "vcard_phones");
  }

  @Override
  public void clearAllTables() {
    // All three deletes share one transaction, so either every table is cleared or, on an
    // exception, none is.
    final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
    db.beginTransaction();
    try {
      db.execSQL("DELETE FROM `buddies`");
      db.execSQL("DELETE FROM `vcard_emails`");
      db.execSQL("DELETE FROM `vcard_phones`");
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public BuddyDao buddyDao() {
    // The first check avoids locking once the DAO exists. The second check inside `synchronized`
    // ensures that two racing threads create only one instance.
    if (_buddyDao == null) {
      synchronized (this) {
        if (_buddyDao == null) _buddyDao = new BuddyDao_Impl(this);
      }
    }
    return _buddyDao;
  }

  @Override
  public VCardEmailDao emailDao() {
    // The same lazy, single-instance pattern is used for the email DAO.
    if (_vCardEmailDao == null) {
      synchronized (this) {
        if (_vCardEmailDao == null) _vCardEmailDao = new VCardEmailDao_Impl(this);
      }
    }
    return _vCardEmailDao;
  }

  @Override
  public VCardPhoneDao phoneDao() {
    // The same lazy, single-instance pattern is used for the phone DAO.
    if (_vCardPhoneDao == null) {
      synchronized (this) {
        if (_vCardPhoneDao == null) _vCardPhoneDao = new VCardPhoneDao_Impl(this);
      }
    }
    return _vCardPhoneDao;
  }
}
