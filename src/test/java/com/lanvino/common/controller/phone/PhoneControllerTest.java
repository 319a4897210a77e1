/*
 * Runs the phone controller in Robolectric under the wizard test application. Each test builds a
 * fresh controller with real device features, the audio service, an account filter that accepts
 * any account, and a new Device. One test writes an account with a dial plan and the tel URI
 * option, sets a global custom prefix, and reads the fields that rearrangeCallingString fills in.
 * The other places an emergency number without and with the CALL_PHONE permission, and then with
 * emergency filtering switched off.
 */
package com.lanvino.common.controller.phone;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.device.Device;
import com.lanvino.voip.ui.wizard.WizardActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules a placed call follows before it reaches the SIP stack: the dial plan, the pauses, the
 * custom prefix and tel URIs of a number, an address called as it is; emergency numbers go to the
 * device's own phone (when filtering is on and the device has one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardActivityTest.TestApplication.class)
public class PhoneControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PhoneController phone() {
        return new PhoneController(app, new DeviceFeatures(app), (AudioManager) app.getSystemService(Context.AUDIO_SERVICE),
                account -> true, new Device());
    }

    @Test
    public void aNumberGetsTheDialPlanPrefixAndTelUriAndItsPausesFollow() {
        // The plan matches a 1 followed by three digits, removes the leading 1 and adds +44, so
        // 1234 becomes +44234.
        DialPlan plan = new DialPlan();
        plan.match = "1\\d{3}";
        plan.remove = "1";
        plan.add = "+44";
        Settings settings = BriaGraph.INSTANCE.getSettings();
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.org", EAccountSetting.DialPlans,
                Collections.singletonList(plan), EAccountSetting.TelUri, true));
        settings.set(ESetting.CustomPrefixCallingNumber, "8");
        Account account = TestAccounts.create(settings).getAccount(0);
        PhoneController phone = phone();

        phone.rearrangeCallingString("1-234,,56#", account, false);
        assertEquals("+44234", phone.lNormalizedNumber);
        assertEquals("sip:+44234@example.org;user=phone", phone.lOutUri);
        assertEquals(",,56#", phone.pausesString);
        assertEquals("1234,,56#", phone.getNumberForCallLog());

        // With the third argument true, the custom prefix 8 is put in front of the normalized
        // number in the URI; the pause string from the previous call is reset to empty.
        phone.rearrangeCallingString("1234", account, true);
        assertEquals("sip:8+44234@example.org;user=phone", phone.lOutUri);
        assertEquals("", phone.pausesString);

        // An address containing @ is called as given, with no dial plan, prefix or user=phone
        // added.
        phone.rearrangeCallingString("bob@example.com", account, true);
        assertEquals("sip:bob@example.com", phone.lOutUri);
    }

    @Test
    public void anEmergencyNumberGoesToTheDevicesPhoneWhenFilteringIsOn() {
        // Marks the device as having telephony, one of the two conditions under which an emergency
        // number goes to the device's own phone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PhoneController phone = phone();

        // Without CALL_PHONE the call still returns true, but it starts no activity. A toast
        // explaining the missing permission appears once the main looper has run.
        assertTrue(phone.call("112", (Account) null, ""));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(com.lanvino.common.R.string.tCallPhonePermMissingExpl), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With the permission granted, the same call starts an ACTION_CALL intent for tel:112.
        assertTrue(phone.call("112", (Account) null, ""));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:112", dial.getData().toString());

        // with filtering off (or no phone of its own) the number is called over VoIP: here no SIP stack runs
        BriaGraph.INSTANCE.getSettings().set(ESetting.EmergencyNumbersFiltering, false);
        assertFalse(phone.call("112", (Account) null, ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
