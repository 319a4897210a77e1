/*
 * Runs one push scenario from start to end. A local push server starts, and the program starts
 * licensed with one SIP account that has push notifications and IM/presence switched on. Once the
 * server lists that account as registered, the test asks the server to tunnel a chat message to
 * it. It then polls the program's IM data until the message is stored, and checks the message's
 * text, sender and unread status.
 */
package com.lanvino.common.controller.im.push;

import static com.lanvino.voip.StartProgram.runServicesUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.StartProgram;

import localhost.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A chat message that the push server tunnels to a SIP account ("tunnelMessage" push) comes in
 * through FCM as an unread message from its sender.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChatApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTunnelledChatPushShowsAsAMessage() throws Exception {
        PushServer server = StartProgram.startPushServer(app);
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org",
                EAccountSetting.UsePushNotifications, true, EAccountSetting.IsIMPresence, true));
        // The tunnel request is made only after the account shows up in the server's registered
        // set, so the push has a registered target to go to.
        runServicesUntil(app, () -> server.registeredAccounts().contains("alice@example.org"));

        assertTrue(server.tunnelMessage("alice@example.org", "bob@example.org", "Hello by push"));
        ImData im = BriaGraph.INSTANCE.getImData();
        // Polling is needed because the push is handled by the running services rather than on the
        // test thread; push-1 is the external id the test expects the first tunnelled message to
        // be stored under.
        runServicesUntil(app, () -> im.getMessageByExternalId("push-1") != null);
        InstantMessageData message = im.getMessageByExternalId("push-1");
        assertEquals("Hello by push", message.getMessage());
        assertEquals("bob@example.org", message.getRemoteAddress());
        assertEquals(InstantMessageData.STATUS_IN_UNREAD, message.getStatus());
        server.stop();
    }
}
