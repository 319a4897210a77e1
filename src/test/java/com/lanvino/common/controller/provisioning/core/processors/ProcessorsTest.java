/*
 * Drives single XML provisioning processors against the Robolectric settings. Each test wraps a
 * response body in a cpc_mobile root and hands it to one processor through a Login request tied to
 * a new settings transaction. The transaction is committed, and the test reads back the account
 * slots, the codec maps or the request's result. Before each test, the slots below MaxAccounts are
 * emptied and the SIP account limit is set to 10, so only a test that lowers the limit meets it.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import android.app.Application;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.provisioning.core.ProvisioningError.EReason;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules by which the XML processors apply a provisioning response to the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: no controllers or SIP stack
public class ProcessorsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The helpers and assertions all read and write this one instance, taken from the Robolectric
     * application above.
     */
    private final Settings settings = Settings.get(app);

    @Before
    public void emptySlots() {
        // MaxAccounts is read afresh on each pass; the setup does not change it, so every slot the
        // tests use starts empty.
        for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
            // Writing null empties the slot, and slot(i) then reads null, which is how the tests
            // check that a slot is unused.
            TestAccounts.writeSlot(settings, i, null);
        }
        // Ten leaves room for every list below, so only the test that lowers the limit sees
        // accounts left out.
        settings.set(ESetting.MaxSipAccounts, 10);
    }

    /** Applies the response with the processor and commits what it set. */
    private ProvisioningRequest apply(IProvisioningXmlProcessor processor, String body) throws Exception {
        // A Login request with the user and password given; the response document and the
        // transaction are attached next.
        ProvisioningRequest request = new ProvisioningRequest(ERequestType.Login, "", "alice", "secret", "", app);
        // The body is parsed inside a cpc_mobile root element, so callers pass only the inner
        // elements.
        request.setResponseDoc(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<cpc_mobile>" + body + "</cpc_mobile>"))));
        // The processor writes into this transaction, and the assertions read the settings, so
        // nothing it set shows until the commit below.
        Settings.Transaction transaction = settings.startTransaction();
        request.setSettings(transaction);
        processor.process(request);
        transaction.commitUpdates();
        // The request is returned so that the login test can read its success flag, message and
        // error.
        return request;
    }

    /**
     * Builds one SIP account element whose accountName and username are both the user, with the
     * given password and a fixed domain; the tests tell accounts apart by user name and password.
     */
    private static String sip(String user, String password) {
        return "<account protocol=\"sip\"><data name=\"accountName\" value=\"" + user + "\"/><data name=\"username\" value=\""
                + user + "\"/><data name=\"password\" value=\"" + password + "\"/><data name=\"domain\" value=\"example.org\"/></account>";
    }

    private AccountData slot(int i) {
        // The slot's stored value is converted to AccountData, and an empty slot reads null.
        return (AccountData) settings.getSettingValue(ESetting.valueOf("Account" + i)).convert(null, AccountData.class);
    }

    @Test
    public void sipAccountsPastTheLimitAreLeftOut() throws Exception {
        // With a limit of 1, the first account in the list fills it and the second has no room.
        settings.set(ESetting.MaxSipAccounts, 1);

        apply(new AccountListProcessor(), "<account_list>" + sip("alice", "a") + sip("bob", "b") + "</account_list>");

        assertEquals("alice", slot(0).getStr(EAccountSetting.UserName));
        // The second account was left out instead of taking slot 1.
        assertNull(slot(1));
    }

    @Test
    public void aProvisionedAccountIsUpdatedInItsSlotAndTheUsersOwnGoUnlessKept() throws Exception {
        // Slot 0 holds an account written directly, not one that came from provisioning.
        TestAccounts.writeSlot(settings, 0, TestAccounts.data(EAccountType.Sip, "own", "example.org"));

        // With remove_non_provisioned set to false, the own account stays in slot 0, so the
        // provisioned account takes the next free slot, 1.
        apply(new AccountListProcessor(), "<account_list remove_non_provisioned=\"false\">" + sip("bob", "b1") + "</account_list>");
        assertEquals("own", slot(0).getStr(EAccountSetting.UserName));
        assertEquals("b1", slot(1).getStr(EAccountSetting.Password));

        apply(new AccountListProcessor(), "<account_list>" + sip("bob", "b2") + sip("carol", "c") + "</account_list>");
        // the own account is removed, bob keeps his slot with the new password, carol takes the free one
        assertEquals("carol", slot(0).getStr(EAccountSetting.UserName));
        assertEquals("bob", slot(1).getStr(EAccountSetting.UserName));
        assertEquals("b2", slot(1).getStr(EAccountSetting.Password));
        // Only two accounts remain, so slot 2 stays empty.
        assertNull(slot(2));

        // a response without an account list leaves the accounts as they are
        apply(new AccountListProcessor(), "<core_data_list/>");
        assertEquals("carol", slot(0).getStr(EAccountSetting.UserName));
        assertEquals("bob", slot(1).getStr(EAccountSetting.UserName));
    }

    @Test
    public void codecsWithoutPriorityCountDownInListOrderAndExplicitOnesAddToTheBase() throws Exception {
        // The first and third codecs have no prio, and the second has prio 5, a payload type and
        // enabled false.
        apply(new CoreDataProcessor(), "<core_data_list><codec_list><codec_list_audio_wifi>"
                + "<codec name=\"G722\" enabled=\"true\"/>"
                + "<codec name=\"G711u\" enabled=\"false\" prio=\"5\" pt=\"0\"/>"
                + "<codec name=\"G729\" enabled=\"true\"/>"
                + "</codec_list_audio_wifi></codec_list></core_data_list>");

        Map<ECodecType, Integer> priorities = settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
        // The numbers fit a base of 300 and a countdown in list order: G722 is first without prio,
        // so it gets 300; G711u adds its prio 5 to the base, giving 305; G729 is the next without
        // prio, one below G722, at 299.
        assertEquals(300, (int) priorities.get(ECodecType.G722));
        assertEquals(305, (int) priorities.get(ECodecType.G711u));
        assertEquals(299, (int) priorities.get(ECodecType.G729));
        // The pt attribute is stored in the payload-type map, here 0 for G711u.
        assertEquals(0, (int) settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class).get(ECodecType.G711u));
        // enabled false turns off the codec's wifi switch, even though it still received a
        // priority above.
        assertFalse(settings.getBool(ECodecType.G711u.getWifiSetting()));
        assertTrue(settings.getBool(ECodecType.G729.getWifiSetting()));
    }

    @Test
    public void aRefusedLoginKeepsItsErrorTextAndABadValueStillLetsLaterDataApply() throws Exception {
        // The status refuses the login with an error text; logoutOnRefreshFailure gets "maybe",
        // which is no boolean, and refreshURL follows it.
        ProvisioningRequest request = apply(new LoginResponseProcessor(), "<login_response>"
                + "<status success=\"false\" error_text=\"Suspended\"/>"
                + "<data name=\"logoutOnRefreshFailure\" value=\"maybe\"/>"
                + "<data name=\"refreshURL\" value=\"http://localhost/refresh\"/></login_response>");

        assertFalse(request.isResponseSuccess());
        assertEquals("Suspended", request.getResponseMessage());
        // The request carries an XmlProcessingError reason, while the refresh URL after the bad
        // value still reached the settings.
        assertEquals(EReason.XmlProcessingError, request.getError().getReason());
        assertEquals("http://localhost/refresh", settings.getStr(ESetting.ProvisioningRefreshUrl));
    }
}
