package com.lanvino.voip.ui.main.coordinator;

import android.app.Application;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A crash is kept: the next start of the main screen offers to send the log (whose fatal message
 * is the crash).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashIsOfferedOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("the crash");
        }, "crashing");
        crashing.start();
        crashing.join();
        File fatal = new File(app.getFilesDir(), "fatal_message.txt");
        assertTrue(new String(Files.readAllBytes(fatal.toPath())).contains("the crash"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(SettingsSteps.findText(SettingsSteps.dialog(), app.getString(R.string.tSendingLogTitle)));
    }
}
