package com.lanvino.common.pushtotalk;

import static com.lanvino.voip.StartProgram.runUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;


/**
 * The push-to-talk service follows provisioning: without a unicast port it fails, and it connects
 * once one is provisioned. While the user is in a session, one the far end opens elsewhere is
 * declined and logged as missed; a session nobody talks in ends after the session timeout. The
 * Aina device's emergency button calls the provisioned emergency number.
 */
@RunWith(RobolectricTestRunner.class)
public class PttServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theServiceFollowsProvisioningAndItsSessionsItsRules() throws Exception {
        Settings settings = PushToTalkTest.provisionChannels();
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        PttService service = BriaGraph.INSTANCE.getPttService();
        runUntil(() -> service.getServiceStatusFlowable().blockingFirst().getStatus() == PttService.Status.Failed);

        // a provisioning refresh brings the port, a conference service and the session timeout
        settings.set(ESetting.PttSessionTimeout, 2);
        settings.set(ESetting.PttConfServiceAddress, "localhost");
        settings.set(ESetting.PttUnicastPort, 5004);
        runUntil(() -> service.getServiceStatusFlowable().blockingFirst().getStatus() == PttService.Status.Connected);

        PttConversations conversations = BriaGraph.INSTANCE.getPttConversations();
        conversations.openDialogForChannelId("ops");
        runUntil(() -> conversations.getSessionObservable().blockingFirst().getProvisioned());
        assertEquals(1, FarEnd.pttTalk("field", "carol@example.org", "Carol"));
        runUntil(() -> PushToTalkTest.logged(PttCallType.MISSED, "field", "Carol") && FarEnd.received().contains("PTT end field"));

        // nobody talks in "ops": the session ends by itself
        runUntil(() -> FarEnd.received().contains("PTT end ops"));
        runUntil(() -> !conversations.getSessionObservable().blockingFirst().isPttSessionActive());

        settings.set(ESetting.EmergencyButtonEnabled, true);
        settings.set(ESetting.EmergencyButtonNumber, "5550100");
        BriaGraph.INSTANCE.getAinaAdapter().handleAinaButtons(Collections.singleton(IAinaPttVoiceResponder.Button.EMERGENCY));
        runUntil(() -> FarEnd.received().stream().anyMatch(line -> line.startsWith("Call from alice@example.org to") && line.contains("5550100")));
    }
}
