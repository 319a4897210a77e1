package com.lanvino.common.controller.provisioning.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.phone.CallBlockingItem;
import com.lanvino.common.controller.provisioning.core.ProvisioningError.EError;
import com.lanvino.common.controller.provisioning.core.ProvisioningError.EReason;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestState;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType;
import com.lanvino.common.controller.provisioning.core.processors.AccountListProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CallBlockingDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CoreDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.LoginResponseProcessor;
import com.lanvino.common.controller.provisioning.core.processors.StarCodesProcessor;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.util.StarCodes;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Provisioning responses are applied to the settings and accounts by the XML processors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class ProvisioningTest {

    private static final String RESPONSE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<cpc_mobile version=\"1.0\">\n"
            + " <login_response>\n"
            + "  <status success=\"true\"/>\n"
            + "  <data name=\"refreshTimeValue\" value=\"3600\"/>\n"
            + " </login_response>\n"
            + " <core_data_list>\n"
            + "  <data name=\"useVAD\" value=\"true\"/>\n"
            + " </core_data_list>\n"
            + " <account_list>\n"
            + "  <account protocol=\"sip\">\n"
            + "   <data name=\"accountName\" value=\"alice\"/>\n"
            + "   <data name=\"username\" value=\"alice\"/>\n"
            + "   <data name=\"domain\" value=\"example.com\"/>\n"
            + "  </account>\n"
            + " </account_list>\n"
            + " <star_code_list>\n"
            + "  <star_code name=\"Voicemail\" value=\"*97\" enabled=\"1\" is_dtmf=\"false\"/>\n"
            + " </star_code_list>\n"
            + " <block_list>\n"
            + "  <block value=\"5551234\" anonymous=\"true\"/>\n"
            + " </block_list>\n"
            + "</cpc_mobile>\n";

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void responseUpdatesSettingsAndAccounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.get(app);

        ProvisioningRequest request = new ProvisioningRequest(ERequestType.Login, "", "alice", "secret", "", app);
        request.setResponseDoc(parse(RESPONSE));
        Settings.Transaction transaction = settings.startTransaction();
        request.setSettings(transaction);

        new LoginResponseProcessor().process(request);
        assertTrue(request.isResponseSuccess());
        new CoreDataProcessor().process(request);
        new AccountListProcessor().process(request);
        new StarCodesProcessor().process(request);
        new CallBlockingDataProcessor().process(request);
        assertFalse(request.getError().isError());
        transaction.commitUpdates();

        assertEquals("3600", settings.getStr(ESetting.ProvisioningRefreshTimeValue));
        assertEquals(3600000L, ProvisioningUtils.getRefreshTimeInterval(settings.getStr(ESetting.ProvisioningRefreshTimeValue)));
        assertTrue(settings.getBool(ESetting.Vad));

        AccountData account = (AccountData) settings.getSettingValue(ESetting.Account0).convert(null, AccountData.class);
        assertNotNull(account);
        assertEquals("alice", account.getStr(EAccountSetting.UserName));
        assertEquals("example.com", account.getStr(EAccountSetting.Domain));
        assertNull(settings.getSettingValue(ESetting.Account1).convert(null, AccountData.class));
        assertEquals(1, TestAccounts.create(settings).getAccounts().size());

        List<StarCodes> starCodes = settings.getList(ESetting.StarCodes, StarCodes.class);
        assertEquals(1, starCodes.size());
        assertEquals("Voicemail", starCodes.get(0).getDescription());
        assertEquals("*97", starCodes.get(0).getCode());
        assertTrue(starCodes.get(0).getVisible());
        assertFalse(starCodes.get(0).isDtmf());

        List<CallBlockingItem> blocked = settings.getList(ESetting.CallBlockingList, CallBlockingItem.class);
        assertEquals(1, blocked.size());
        assertEquals("5551234", blocked.get(0).getNumber());
        assertTrue(blocked.get(0).getProvisioned());
        assertTrue(settings.getBool(ESetting.CallBlockingUnknownEnabled));
    }

    @Test
    public void loginResponseWithoutStatusIsProcessingError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProvisioningRequest request = new ProvisioningRequest(ERequestType.Login, "", "alice", "secret", "", app);
        request.setResponseDoc(parse("<cpc_mobile><login_response><data name=\"refreshURL\" value=\"\"/></login_response></cpc_mobile>"));
        request.setSettings(Settings.get(app).startTransaction());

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

        // Nothing listens on port 1 of the loopback address: every attempt is refused.
        provisioning.logIn("alice", "secret", "http://127.0.0.1:1/");
        assertEquals(EProvisioningState.InProgress, provisioning.getLoginState());
        // The last step of handling the response stores what is kept of the failed request.
        TestAccounts.await(() -> settings.getSettingValue(ESetting.ProvisioningLastFailRequest).getValue() != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ERequestState.FinishedFail, provisioning.getLastRequest().getState());
        ProvisioningRequestInfo info = (ProvisioningRequestInfo) settings.getSettingValue(ESetting.ProvisioningLastFailRequest)
                .convert(null, ProvisioningRequestInfo.class);
        assertEquals(ERequestType.Login, info.type);
        assertEquals("alice", info.username);
        assertEquals(EError.ErrorContactingServer.toString(), info.error);
        // The password sent in the request is masked in what is kept.
        assertFalse(info.requestData.contains("secret"));

        assertEquals(EProvisioningState.LoggedOut, provisioning.getLoginState());
        assertEquals(1, errors.size());
        assertEquals(EError.ErrorContactingServer, errors.get(0).getError());
        assertEquals("alice", settings.getStr(ESetting.ProvisioningUsername));
        provisioning.detachObserver(observer);
        provisioning.destroy();
    }
}
