/*
 * Tests provisioning without the program's controllers. The first test gives
 * LoginResponseProcessor a parsed login response that holds only a refresh URL and no status, then
 * checks that the request records a processing error. The second runs a full login through
 * Provisioning against a port where nothing listens. It waits for the failed request to be stored
 * in settings and drains the main looper. It then checks the stored failure, the logged-out state,
 * the single error delivered to the observer, and that the user name and the remember-password
 * setting are kept as they were set.
 */
package com.lanvino.common.controller.provisioning.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.provisioning.core.ProvisioningError.EError;
import com.lanvino.common.controller.provisioning.core.ProvisioningError.EReason;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestState;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType;
import com.lanvino.common.controller.provisioning.core.processors.LoginResponseProcessor;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.NetworkStateReceiver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

/** Provisioning responses are applied to the settings and accounts by the XML processors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class ProvisioningTest {

    /**
     * Parses an XML string into a DOM document with the default JDK builder factory; malformed XML
     * makes it throw.
     */
    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void loginResponseWithoutStatusIsProcessingError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProvisioningRequest request = new ProvisioningRequest(ERequestType.Login, "", "alice", "secret", "", app);
        request.setResponseDoc(parse("<cpc_mobile><login_response><data name=\"refreshURL\" value=\"\"/></login_response></cpc_mobile>"));
        // The request gets a settings transaction opened on the app's settings, which gives the
        // processor somewhere to write what it reads.
        request.setSettings(Settings.get(app).startTransaction());

        // Processing runs on the test thread, so the error can be read straight after the call.
        new LoginResponseProcessor().process(request);

        assertTrue(request.getError().isError());
        assertEquals(EError.ErrorProcessingResponse, request.getError().getError());
        assertEquals(EReason.XmlProcessingError, request.getError().getReason());
        assertFalse(request.isResponseSuccess());
    }

    @Test
    public void loginToUnreachableServerLogsOutWithContactError() {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.get(app);
        Provisioning provisioning = new Provisioning(app, settings, new NetworkStateReceiver(app));
        List<ProvisioningError> errors = new ArrayList<>();
        // Observers are held weakly: this test keeps its own until the end.
        IProvisioningObserver observer = new IProvisioningObserver() {
            @Override
            public void onProvisioningStateChanged() {
            }

            @Override
            public void onProvisioningError(ProvisioningError error) {
                errors.add(error);
            }
        };
        provisioning.attachObserver(observer);

        // The user chose not to keep the password; registering on Wi-Fi only is another setting.
        settings.set(ESetting.ProvisioningRememberPassword, false);
        settings.set(ESetting.FeatureWifiOnlyRegistration, true);
        // Nothing listens on port 1 of this machine: every attempt is refused.
        provisioning.logIn("alice", "secret", "http://localhost:1/");
        // logIn returns before the connection attempt finishes, which leaves the state InProgress
        // at this point.
        assertEquals(EProvisioningState.InProgress, provisioning.getLoginState());
        // The last step of handling the response stores what is kept of the failed request.
        TestAccounts.await(() -> settings.getSettingValue(ESetting.ProvisioningLastFailRequest).getValue() != null);
        // Runs the work pending on the main looper before the login state and the observer's
        // errors are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ERequestState.FinishedFail, provisioning.getLastRequest().getState());
        // The stored value is converted back into a ProvisioningRequestInfo so that its type, user
        // name, error and request data can be read.
        ProvisioningRequestInfo info = (ProvisioningRequestInfo) settings.getSettingValue(ESetting.ProvisioningLastFailRequest)
                .convert(null, ProvisioningRequestInfo.class);
        assertEquals(ERequestType.Login, info.type);
        assertEquals("alice", info.username);
        // The error is kept as the enum constant's string form, not as the enum.
        assertEquals(EError.ErrorContactingServer.toString(), info.error);
        // The password sent in the request is masked in what is kept.
        assertFalse(info.requestData.contains("secret"));

        // After the failed login the state falls back to LoggedOut, the observer has received
        // exactly one error, the user name is still stored and remember-password is still false.
        assertEquals(EProvisioningState.LoggedOut, provisioning.getLoginState());
        assertEquals(1, errors.size());
        assertEquals(EError.ErrorContactingServer, errors.get(0).getError());
        assertEquals("alice", settings.getStr(ESetting.ProvisioningUsername));
        assertFalse(settings.getBool(ESetting.ProvisioningRememberPassword));
        // The observer is detached before destroy, ending its registration explicitly.
        provisioning.detachObserver(observer);
        provisioning.destroy();
    }
}
