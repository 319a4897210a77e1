/*
 * Tests the provisioning login from the program's start against one local ProvisioningServer
 * shared by all tests of the class. loginScreen builds the provisioning start pointed at that
 * server and checks the login screen shows; logIn fills the user name and password and taps Login;
 * error reads the screen's error text. Each test counts the server's recorded logins before
 * tapping, so it can tell whether the tap reached the server and which record is its own. After
 * each test, tearDown resets two static flags so the next test does not begin with them as this
 * one left them.
 */
package com.lanvino.voip.ui.login;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.ControllerAndSipStackInitializer;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProfileInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.ActivityResolverTest;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.login.multiprofile.MultiProfileRepository;
import com.lanvino.voip.ui.call.PlacedCallTest;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import localhost.ProvisioningServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A provisioning start shows the login screen, pointed at the localhost provisioning server; a
 * login provisions what the server sends for the user and goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    /**
     * Each test instance takes the Robolectric application of its run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** One server for the class: the program's presenters, kept in BriaGraph, outlive a test. */
    private static ProvisioningServer server;

    /**
     * The server knows alice/secret with one SIP account on example.org, VAD turned on and a
     * refresh time of 3600; the first test checks the VAD setting and the domain that come of
     * this.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProvisioningServer();
        server.user("alice", "secret")
                .account("sip", "accountName", "alice", "username", "alice", "password", "pw", "domain", "example.org")
                .data("core_data_list", "useVAD", "true")
                .data("login_response", "refreshTimeValue", "3600");
    }

    /**
     * Closed once after the last test of the class.
     */
    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void tearDown() {
        ActivityResolverTest.RunningService.running(false);
        ControllerAndSipStackInitializer.controllersCreated = false;
    }

    /**
     * provisioningBuild must run before licensedStart, so the start comes up as a login start
     * against this server.
     */
    private AbstractActivity loginScreen() throws Exception {
        StartProgram.provisioningBuild(server);
        AbstractActivity activity = StartProgram.licensedStart(app);
        assertTrue(activity instanceof LoginActivity);
        assertTrue(StartProgram.shownScreens(activity).contains(ELoginScreenList.LOGIN_SCREEN));
        return activity;
    }

    /**
     * Only fills the fields and taps; callers do their own waiting.
     */
    private static void logIn(AbstractActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_screen_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_screen_password)).setText(password);
        activity.findViewById(R.id.login_screen_login).performClick();
    }

    private static String error(AbstractActivity activity) {
        return ((TextView) activity.findViewById(R.id.login_screen_error)).getText().toString();
    }

    /**
     * After login the main screen's dialer shows, alice's account registers, the login is kept as
     * a profile, and logout is refused while a call is up.
     */
    @Test
    public void aLoginProvisionsTheServersAccountsAndSettingsAndGoesOnToTheMainScreen() throws Exception {
        AbstractActivity login = loginScreen();
        // The URL field starts filled with the server's login URL.
        assertEquals(server.loginUrl(), ((EditText) login.findViewById(R.id.login_screen_url)).getText().toString());
        StartProgram.screenshot(login, "login");

        // The shared server may already hold logins from earlier tests, so the record at index
        // logins is the one made by this tap.
        int logins = server.logins().size();
        logIn(login, "alice", "secret");
        AbstractActivity main = StartProgram.startNext(app);

        assertTrue(main instanceof MainActivity);
        StartProgram.runUntil(() -> StartProgram.shownScreens(main).contains(EMainScreenList.DIALER));
        StartProgram.screenshot(main, "main");
        assertEquals("alice", server.logins().get(logins).get("user"));
        // useVAD true in the server's core_data_list shows up as the Vad setting.
        assertTrue(BriaGraph.INSTANCE.getSettings().getBool(ESetting.Vad));
        List<Account> accounts = BriaGraph.INSTANCE.getAccounts().getAccounts();
        // Exactly one account results from the server's one SIP account.
        assertEquals(1, accounts.size());
        assertEquals("example.org", accounts.get(0).getStr(EAccountSetting.Domain));
        StartProgram.runUntil(() -> accounts.get(0).getState() == ERegistrationState.Registered);
        // the login is kept as a profile for the next login
        ProfileInfo profile = new MultiProfileRepository(BriaGraph.INSTANCE.getSettings()).getObservableList().blockingFirst().get(0);
        // The first profile of the multiprofile list, taken from the list's first emission, holds
        // this login's user and server URL.
        assertEquals("alice", profile.username);
        assertEquals(server.loginUrl(), profile.serverUrl);

        // logging out with a call up only warns
        PlacedCallTest.dial(main, "1002");
        // Logout is tried only once the call counts in the phone controller.
        StartProgram.runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0);
        SettingsSteps.openSettingsRow(main, app.getString(R.string.tSettingsLogout));
        // The logout row only shows the warning toast; the provisioning state stays LoggedIn.
        assertEquals(app.getString(R.string.tLogoutOnCallWarning), ShadowToast.getTextOfLatestToast());
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.INSTANCE.getProvisioning().getLoginState());
        // The test ends only after no call is left.
        BriaGraph.INSTANCE.getPhoneCtrl().hangupAll();
        StartProgram.runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() == 0);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        AbstractActivity login = loginScreen();

        int logins = server.logins().size();
        logIn(login, "alice", "wrong");

        StartProgram.runUntil(() -> ProvisioningServer.WRONG_LOGIN.equals(error(login)));
        StartProgram.screenshot(login, "login-wrong-password");
        assertEquals(logins + 1, server.logins().size());
        assertTrue(BriaGraph.INSTANCE.getAccounts().getAccounts().isEmpty());
    }

    @Test
    public void anEmptyUserNameIsAskedFor() throws Exception {
        AbstractActivity login = loginScreen();

        int logins = server.logins().size();
        logIn(login, "", "secret");

        assertEquals(login.getString(R.string.tPleaseEnterYourName), error(login));
        assertEquals(logins, server.logins().size());
    }
}
