/*
 * Runs an account's push test against a local PushServer. The server is started before the
 * program, so that the SIP account, started with push notifications on, registers with it. Waits
 * that depend on the push round trip use runServicesUntil rather than runUntil. Once the account
 * is registered, the test opens its editor and taps the push test entry. It then waits for the
 * result text to equal the success string.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import static com.lanvino.voip.StartProgram.runServicesUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import localhost.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The push test of an account, from its editor: the device's push token is registered at the push
 * server, whose test push comes back through FCM, and the test push screen reports success (the
 * waiting note gone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestPushScreenTest {

    /**
     * The one application is used both to start the program and server and to look up strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTestPushComesBackAndReportsSuccess() throws Exception {
        PushServer server = StartProgram.startPushServer(app);
        AbstractActivity main = StartProgram.licensedStart(app,
                TestAccounts.data(EAccountType.Sip, "alice", "example.org", EAccountSetting.UsePushNotifications, true));
        // The editor is opened only after the server lists the account as registered.
        runServicesUntil(app, () -> server.registeredAccounts().contains("alice@example.org"));

        SettingsSteps.openSettingsRow(main, app.getString(R.string.tAccounts));
        SettingsSteps.click(main.findViewById(R.id.account_list_accounts), "alice");
        SettingsSteps.click(SettingsSteps.dialog(), app.getString(R.string.tPushTestTitle));
        View test = SettingsSteps.dialog();
        TextView result = test.findViewById(R.id.test_push_result);
        runServicesUntil(app, () -> app.getString(R.string.tPushTestSuccess).equals(result.getText().toString()));
        // This is checked once, after the success text has appeared.
        assertFalse(test.findViewById(R.id.test_push_progress_message).isShown());
        assertTrue(StartProgram.readable(result));
        server.stop();
    }
}
