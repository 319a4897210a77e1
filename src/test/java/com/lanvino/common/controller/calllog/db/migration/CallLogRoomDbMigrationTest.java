package com.lanvino.common.controller.calllog.db.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.controller.calllog.db.CallLogDatabase;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The call logs of the old database file move into the call log database when it is opened. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: no controllers or SIP stack
public class CallLogRoomDbMigrationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFailedMigrationKeepsTheOldCallLogsForTheNextRun() {
        Settings settings = Settings.get(app);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("camm_logs_6.db"), null);
        old.execSQL("CREATE TABLE call_logs (account TEXT, number TEXT, callStatus INTEGER, dtime INTEGER, duration INTEGER, "
                + "user TEXT, accUsername TEXT, accDomain TEXT, remoteAccHost TEXT, name TEXT, remoteName TEXT, "
                + "recordingFile TEXT, forwardedTo TEXT, newLog INTEGER)");
        old.execSQL("INSERT INTO call_logs (account, number, callStatus, dtime, duration, user) VALUES ('alice@example.org_0', '1002', 1, 1000, 5, ?)",
                new Object[] {settings.getOwner()});
        // a row of a status that the move does not know
        old.execSQL("INSERT INTO call_logs (account, number, callStatus, dtime, duration, user) VALUES ('alice@example.org_0', '1003', 9, 2000, 5, ?)",
                new Object[] {settings.getOwner()});
        old.close();

        CallLogDatabase db = CallLogDatabase.create(app, settings);
        assertTrue(db.callLogDao().getAllBlocking(settings.getOwner()).isEmpty());
        assertTrue(Arrays.asList(app.databaseList()).contains("camm_logs_6.db"));
        db.close();

        // once the row reads as a missed call, the next opening moves both and removes the old file
        old = SQLiteDatabase.openDatabase(app.getDatabasePath("camm_logs_6.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("UPDATE call_logs SET callStatus = 2 WHERE number = '1003'");
        old.close();
        db = CallLogDatabase.create(app, settings);
        assertEquals(2, db.callLogDao().getAllBlocking(settings.getOwner()).size());
        assertFalse(Arrays.asList(app.databaseList()).contains("camm_logs_6.db"));
    }
}
