/*
 * Tests the onboarding start: with an onboarding page set, a provisioning start shows the
 * onboarding screen instead of the login screen. Each test instance has its own
 * ProvisioningServer, built with the instance and closed in tearDown along with the reset of two
 * static flags. The test waits for the device to register with the server and for the web view to
 * load the page; signIn then posts the page's form straight to the server and returns the redirect
 * target, which is handed to the web view's client as if the page had navigated there, and that
 * logs alice in and opens the main screen.
 */
package com.lanvino.voip.ui.login;

import android.app.Application;
import android.webkit.WebView;

import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.ActivityResolverTest;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.main.MainActivity;

import localhost.ProvisioningServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With an onboarding page, a provisioning start shows it instead of the login screen: the device
 * registers with the onboarding server, and the page's sign-in hands the app a link that logs the
 * user in and goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server with no devices
     * or logins recorded.
     */
    private final ProvisioningServer server = new ProvisioningServer();

    public OnboardingTest() throws Exception {
        // alice's SIP account here carries no password.
        server.user("alice", "secret").account("sip", "accountName", "alice", "username", "alice", "domain", "example.org");
    }

    @After
    public void tearDown() {
        server.close();
        ActivityResolverTest.RunningService.running(false);
        ControllerAndSipStackInitializer.controllersCreated = false;
    }

    /** The page's sign-in form, as the web page posts it: the server's answer sends the app on. */
    private String signIn(String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.onboardingUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The form body is sent as given, with user and password not URL-encoded.
            out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        // The Location header is the link that sends the app on.
        return connection.getHeaderField("Location");
    }

    @Test
    public void theOnboardingPageRegistersTheDeviceAndItsSignInLogsTheUserIn() throws Exception {
        StartProgram.provisioningBuild(server);
        // Set after provisioningBuild and before licensedStart, so the start shows the onboarding
        // screen.
        BriaGraph.INSTANCE.getSettings().set(ESetting.UrlToOnboardingWebPage, server.onboardingUrl());
        AbstractActivity login = StartProgram.licensedStart(app);
        assertTrue(StartProgram.shownScreens(login).contains(ELoginScreenList.ONBOARDING_SCREEN));

        // The device registers with the server exactly once.
        StartProgram.runUntil(() -> server.devices().size() == 1);
        WebView page = login.findViewById(R.id.onboarding_web_view_screen_web_view);
        // The sign-in is posted only after the web view has loaded the onboarding page.
        StartProgram.runUntil(() -> server.onboardingUrl().equals(shadowOf(page).getLastLoadedUrl()));

        // The redirect target goes through the page's WebViewClient, as it would when the page
        // navigates, and that starts the login.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn("alice", "secret"));

        assertTrue(StartProgram.startNext(app) instanceof MainActivity);
        // This instance's server has recorded only this login, so the first record is alice's.
        assertEquals("alice", server.logins().get(0).get("user"));
        assertEquals("alice", BriaGraph.INSTANCE.getAccounts().getAccounts().get(0).getStr(EAccountSetting.UserName));
    }
}
