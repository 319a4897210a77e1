/*
 * Starts the program under the Genband test application, with call grabbing enabled globally. The
 * one SIP account uses calling mode 1 (VoIP) on both Wi-Fi and mobile data, and has meet-me, pull
 * call, call grabber and push to cell configured. Each quick start item is opened from the
 * dialer's voicemail button and chosen by its label. The four items placed over SIP are each
 * checked at the far end, which hangs up before the next item. Push to cell is then followed as
 * the device's call state goes off-hook and back to idle.
 */
package com.lanvino.common.controller.phone.genband;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Genband server features of the quick start menu: meet-me, pull call, call grabber and push
 * to VoIP place their calls; push to cell dials the grabber number on the device's own phone,
 * which then carries the call until it hangs up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GenbandCallModesTest.GenbandApplication.class)
public class GenbandQuickStartTest {

    /**
     * The quick start menu opens from the dialer's voicemail button; the item is then tapped in
     * the dialog by its label text.
     */
    private static void pick(Application app, AbstractActivity main, int item) {
        ((Button) main.findViewById(R.id.dialer_voicemail_button)).performClick();
        StartProgram.tapInDialog(app.getString(item));
    }

    /**
     * Waits for the far end to log a call to target, hangs up the first active call, then waits
     * until no call remains, so that each item starts with no call up.
     */
    private static void calls(String target) {
        StartProgram.runUntil(() -> FarEnd.received().contains("Call from alice@example.org to " + target));
        FarEnd.hangUp(FarEnd.activeCalls().get(0));
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty());
    }

    @Test
    public void theServerFeaturesPlaceTheirCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        BriaGraph.INSTANCE.getSettings().set(ESetting.GrabCallEnabled, true);
        int voip = 1;
        AbstractActivity main = StartProgram.licensedStart(app, data(EAccountType.Sip, "alice", "example.org",
                EAccountSetting.GenbandAccEnableWifiCM, true, EAccountSetting.GenbandAccWifiCallingMode, voip,
                EAccountSetting.GenbandMobileDataCallingMode, voip,
                EAccountSetting.GenbandAccEnableMeetMeConference, true, EAccountSetting.GenbandAccMeetMeConferenceSipUri, "conf",
                EAccountSetting.PullCallEnabled, true, EAccountSetting.HandOffNumber, "*11",
                EAccountSetting.GenbandAccEnableCallGrabber, true, EAccountSetting.GenbandAccGrabCallSipUri, "grab",
                EAccountSetting.GenbandAccGrabCallEnabled, true, EAccountSetting.GenbandAccEnablePushToCell, true,
                EAccountSetting.GenbandAccGrabberCSNumber, "5559999"));
        StartProgram.runUntil(() -> main.findViewById(R.id.dialer_dial_button).isEnabled());

        // Each SIP target is the configured user part under the account's domain: conf for
        // meet-me, the hand-off number *11 for pull call, and grab for both the call grabber and
        // push to VoIP.
        pick(app, main, R.string.tQuickStartMeetMe);
        calls("sip:conf@example.org");
        pick(app, main, R.string.tPullCall);
        calls("sip:*11@example.org");
        pick(app, main, R.string.tCallGrabberItem);
        calls("sip:grab@example.org");
        pick(app, main, R.string.tQuickStartPushToVoip);
        calls("sip:grab@example.org");
        // Discards the activities started so far, so that the next read returns the intent that
        // push to cell starts.
        shadowOf(app).clearNextStartedActivities();

        // Push to cell is not placed over SIP: it starts an ACTION_CALL for the grabber CS number,
        // tel:5559999.
        pick(app, main, R.string.tQuickStartPushToCell);
        Intent cell = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, cell.getAction());
        assertEquals("tel:5559999", cell.getData().toString());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Simulates the device's own phone going off-hook on that number; the controller is
        // expected to report the call as pushed to cell.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5559999");
        StartProgram.runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().isPushedToCell());
        // When the native call goes idle, the pushed state clears, no native call is left in
        // progress and no call remains at the far end.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        StartProgram.runUntil(() -> !BriaGraph.INSTANCE.getPhoneCtrl().isPushedToCell());
        assertFalse(BriaGraph.INSTANCE.getPhoneCtrl().isNativeCallInProgress());
        assertTrue(FarEnd.activeCalls().isEmpty());
    }
}
