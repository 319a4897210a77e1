/*
 * Exercises the help desk page against a local RemoteDebugServer created with one user and
 * password. The remote debug settings are written before the program starts. A first connect with
 * a password the server does not take must leave the page disconnected, with no session on the
 * server. After the password setting is corrected, a second connect must show the connected
 * status, deliver log text and post the remote debug notification. Disconnecting must then take
 * the notification and the connected status away again.
 */
package com.lanvino.voip.ui.main.settings.helpdesk;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import localhost.RemoteDebugServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help desk page (its title and up arrow show) connects the remote debugging: with the
 * provisioned remote debug server the settings list offers the help desk; connecting signs in (a
 * wrong password is refused and the page stays disconnected), the log reaches the server and the
 * remote debug notification shows until the user disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpDeskTest {

    @Test
    public void theHelpDeskGetsTheLogWhileConnected() throws Exception {
        RemoteDebugServer server = new RemoteDebugServer("desk", "s3cret");
        Settings settings = BriaGraph.INSTANCE.getSettings();
        // Verbose logging is on, since the received log is later searched for
        // RemoteDebugController's lines.
        settings.set(ESetting.VerboseLogging, true);
        settings.set(ESetting.RemoteDebugUrl, server.url("/debug"));
        settings.set(ESetting.RemoteDebugAuthUrl, server.url("/auth"));
        settings.set(ESetting.RemoteDebugAuthUser, "desk");
        // A password other than the server's, so that the first connect is refused.
        settings.set(ESetting.RemoteDebugAuthPassword, "wrong");
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tSettingsHelpDesk));
        assertTrue(SettingsSteps.titled(activity, EMainScreenList.HELP_DESK, R.string.tSettingsHelpDesk, true));
        View root = activity.getWindow().getDecorView();

        SettingsSteps.click(root, activity.getString(R.string.tHelpDeskConnect));
        // Seeing both the disconnected status and the connect button again means the refused
        // attempt has finished.
        StartProgram.runUntil(() -> SettingsSteps.findText(root, activity.getString(R.string.tHelpDeskDisconnected)) != null
                && SettingsSteps.findText(root, activity.getString(R.string.tHelpDeskConnect)) != null);
        // No session on the server shows that the refused sign-in opened nothing there.
        assertEquals(0, server.sessions());

        // The setting is changed while the page is still open; the next connect is expected to
        // read the new password.
        settings.set(ESetting.RemoteDebugAuthPassword, "s3cret");
        SettingsSteps.click(root, activity.getString(R.string.tHelpDeskConnect));
        StartProgram.runUntil(() -> SettingsSteps.findText(root, activity.getString(R.string.tRemoteDebugIsConnected)) != null);
        StartProgram.runUntil(() -> server.receivedLog().contains("RemoteDebugController"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the ordinal of RemoteDebug in ENotificationType, which
        // is the id this test expects it under.
        int id = NotificationParams.ENotificationType.RemoteDebug.ordinal();
        assertNotNull(shadowOf(notifications).getNotification(id));

        SettingsSteps.click(root, activity.getString(R.string.tHelpDeskDisconnect));
        StartProgram.runUntil(() -> shadowOf(notifications).getNotification(id) == null);
        assertNull(SettingsSteps.findText(root, activity.getString(R.string.tRemoteDebugIsConnected)));
        // The server is stopped only when every check above has passed.
        server.stop();
    }
}
