package com.lanvino.common.mdm;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * Opens the app's SQLite databases; a managed build would use an encrypted container, this one
 * uses the framework's SQLite.
 */
public class DBFactory {
	private final SupportSQLiteOpenHelper.Factory mSqLiteOpenHelperFactory = new FrameworkSQLiteOpenHelperFactory();

	public SupportSQLiteOpenHelper.Factory getSQLiteOpenHelperFactory() {
		return mSqLiteOpenHelperFactory;
	}
}
