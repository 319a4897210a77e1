package com.lanvino.common.sns;

import static com.lanvino.voip.StartProgram.runUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Stretto notification channel of a logged-in user connects at the start, and a provisioning
 * command that the service pushes over it (log out) reaches its handler.
 */
@RunWith(RobolectricTestRunner.class)
public class StrettoNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushedLogoutLogsTheUserOut() throws Exception {
        Settings settings = BriaGraph.INSTANCE.getSettings();
        // a provisioned user with the service on, as the provisioning login leaves them
        settings.setOwner(app, "alice");
        settings.set(ESetting.StrettoNotificationServiceEnabled, true);
        settings.set(ESetting.SnsWebSocketUrl, "ws://localhost/sns");
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        runUntil(() -> FarEnd.received().contains("SNS channel of alice connected"));

        FarEnd.pushNotification("PROV", "{\"cmd\":\"logout\"}");
        runUntil(() -> BriaGraph.INSTANCE.getProvisioning().getLoginState() == EProvisioningState.LoggedOut);
        assertEquals("", settings.getOwner());
    }
}
