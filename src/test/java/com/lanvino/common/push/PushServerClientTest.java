/*
 * Starts a push server and the program with two SIP accounts, and only the first uses push
 * notifications. The test then checks three push rules. A push test for the second account reports
 * failure with the server's answer. An imError push naming a stored outgoing message moves that
 * message to not delivered. With the push server URL emptied, testPush does not start at all.
 * runServicesUntil runs the program's services while it waits, and the server is stopped at the
 * end.
 */
package com.lanvino.common.push;

import static com.lanvino.voip.StartProgram.runServicesUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.StartProgram;

import localhost.Fcm;
import localhost.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The push rules: an account that is not registered for push fails its test with the server's
 * refusal, and no test starts without a push server; an "imError" push marks the sent message as
 * not delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServerClientTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushTestsAndErrorPushesFollowTheirRules() throws Exception {
        // The server is started before the program so that the push account can register with it
        // during start-up.
        PushServer server = StartProgram.startPushServer(app);
        StartProgram.licensedStart(app,
                TestAccounts.data(EAccountType.Sip, "alice", "example.org", EAccountSetting.UsePushNotifications, true),
                TestAccounts.data(EAccountType.Sip, "bob", "example.org"));
        // The test waits until the first account appears among the server's registered accounts.
        runServicesUntil(app, () -> server.registeredAccounts().contains("alice@example.org"));

        Account bob = BriaGraph.INSTANCE.getAccounts().getAccount(1);
        // The callback writes its result into a one-element array; null means it has not been
        // called yet.
        String[] outcome = new String[1];
        // The test starts, since testPush returns true, even though this account never registered
        // for push.
        assertTrue(bob.testPush((success, error) -> outcome[0] = success + " " + error));
        runServicesUntil(app, () -> outcome[0] != null);
        // The result reads "false" followed by the error, which starts with the server's 404
        // answer; the full outcome is shown if the assertion fails.
        assertTrue(outcome[0], outcome[0].startsWith("false The push server answered 404"));

        // a message sent to carol, which the server then reports as not delivered
        ImData im = BriaGraph.INSTANCE.getImData();
        // The conversation is stored blocking, so the message below can refer to its id.
        long conversation = im.addConversationBlocking(new ImConversationData.ImConversationDataBuilder()
                .setAccountId("alice@example.org").setType(ChatType.SIP.getTypeId())
                .setParticipants("SIP|alice@example.org|carol@example.org").setRemoteKey("SIP|alice@example.org|carol@example.org")
                .createImConversationData());
        // An outgoing message marked as sent, with the external id "m-1" that the error push
        // names.
        im.addMessageBlocking(new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation)
                .setRemoteAddress("carol@example.org").setMessage("Are you there?").setExternalId("m-1")
                .setStatus(InstantMessageData.STATUS_OUT_SENT).createInstantMessageData(), false);
        // The push payload holds the imError event, the message's external id and an error code.
        Map<String, String> error = new HashMap<>();
        error.put("event", "imError");
        error.put("messageId", "m-1");
        error.put("errorCode", "480");
        Settings settings = BriaGraph.INSTANCE.getSettings();
        // The push goes to the registration id kept in the settings, so the program receives it as
        // its own push; send must report success.
        assertTrue(Fcm.send(settings.getStr(ESetting.GcmRegistrationId), "1001", error));
        // The message found by its external id must reach the not-delivered status.
        runServicesUntil(app, () -> im.getMessageByExternalId("m-1").getStatus() == InstantMessageData.STATUS_OUT_NOT_DELIVERED);

        settings.set(ESetting.PushServerUrl, "");
        // With the URL empty, testPush on the first account returns false, so no test starts.
        assertFalse(BriaGraph.INSTANCE.getAccounts().getAccount(0).testPush((success, e) -> { }));
        // The server is stopped once the last check has run.
        server.stop();
    }
}
