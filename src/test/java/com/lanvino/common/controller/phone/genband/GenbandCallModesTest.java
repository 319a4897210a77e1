package com.lanvino.common.controller.phone.genband;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.BriaSmartphoneApplication;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.calllog.master.CallLogListScreenTest;
import com.lanvino.voip.ui.main.contacts.ContactsTest;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import localhost.CallServers;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the Genband feature the dialer asks for the calling mode of each call (the account's mode
 * is "prompt me"), and each mode places its call: VoIP at the far end, circuit switched on the
 * device's own phone, single stage dialing through the WAM server's IMRN, click to dial through
 * the SOPI server (which rings the user back, and that ringing call is sent to voicemail from its
 * screen, another one to the user's mobile; each call's screen closes as it ends). A crash test
 * code is taken by CrashTestUtils. The Call Log tab is the Genband call log, which lists the VoIP
 * call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GenbandCallModesTest.GenbandApplication.class)
public class GenbandCallModesTest {

    /** The program as a Genband build starts it: the Genband feature on before anything reads it. */
    public static class GenbandApplication extends BriaApplication {
        static {
            try {
                Class.forName(BriaSmartphoneApplication.class.getName()); // registers the program's classes
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onCreate() {
            Settings.get(this).set(ESetting.FeatureGenband, true);
            // the device is on WiFi
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
            super.onCreate();
        }
    }

    private static Intent chooseMode(Application app, AbstractActivity main, String number, int mode) {
        ((EditText) main.findViewById(R.id.dialer_number)).setText(number);
        main.findViewById(R.id.dialer_dial_button).performClick();
        StartProgram.tapInDialog(app.getString(mode));
        StartProgram.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachCallModePlacesItsCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallServers servers = CallServers.start();
        servers.addUser("alice@example.org", "secret");
        int promptMe = 3;
        AbstractActivity main = StartProgram.licensedStart(app, data(EAccountType.Sip, "alice", "example.org",
                EAccountSetting.Password, "secret", EAccountSetting.GenbandAccEnableWifiCM, true,
                EAccountSetting.GenbandAccWifiCallingMode, promptMe, EAccountSetting.GenbandMobileDataCallingMode, promptMe,
                EAccountSetting.Disable3gCallAcc, true, EAccountSetting.DisableVoipCallsAcc, true,
                EAccountSetting.GenbandAccEnableCMVoIP, true, EAccountSetting.GenbandAccEnableCMCS, true,
                EAccountSetting.GenbandAccEnableSingleStageDialing, true, EAccountSetting.GenbandAccEnableClickToCall, true,
                EAccountSetting.GenbandAccSopiServer, servers.sopiUrl(), EAccountSetting.GenbandAccWamUrl, servers.wamUrl(),
                EAccountSetting.GenbandAccImrnRealm, "imrn.example.org", EAccountSetting.GenbandMobileDn, "5550100",
                EAccountSetting.GenbandAccEnablePushToCell, true, EAccountSetting.MwiSubscription, true));
        assertTrue(BriaGraph.INSTANCE.getPhoneCtrl() instanceof GenbandPhoneController);
        assertTrue(StartProgram.shownScreens(main).contains(EMainScreenList.GENBAND_DIALER));
        StartProgram.runUntil(() -> main.findViewById(R.id.dialer_dial_button).isEnabled());

        Intent voip = chooseMode(app, main, "5551234", R.string.tUseVoip);
        assertEquals(CallActivity.class.getName(), voip.getComponent().getClassName());
        StartProgram.runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:5551234@example.org"));
        FarEnd.hangUp(FarEnd.activeCalls().get(0));
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty());

        Intent circuitSwitched = chooseMode(app, main, "5551234", R.string.tUseCircuitSwitch);
        assertEquals(Intent.ACTION_CALL, circuitSwitched.getAction());
        assertEquals("tel:5551234", circuitSwitched.getData().toString());

        Intent singleStage = chooseMode(app, main, "5551234", R.string.tUseSingleStageDialing);
        assertEquals("tel:%2B15550000001", singleStage.getData().toString());
        assertEquals("sip:5551234@example.org", servers.targetOf("tel:+15550000001"));

        ((EditText) main.findViewById(R.id.dialer_number)).setText("5551234");
        main.findViewById(R.id.dialer_dial_button).performClick();
        StartProgram.tapInDialog(app.getString(R.string.tUseClickToCall));
        StartProgram.runUntil(() -> servers.requests().contains("click to dial 5550100 -> 5551234 for alice@example.org"));
        // the server rings the user back; the call rings in while the click-to-dial call is on its way
        StartProgram.runUntil(() -> !FarEnd.activeCalls().isEmpty());
        assertTrue(FarEnd.received().stream().noneMatch(l -> l.contains("declined")));
        int ringing = FarEnd.activeCalls().get(0);
        // the ringing call's screen (as its notification opens it) sends it to voicemail
        AbstractActivity incoming = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).setAction(Intent.ACTION_VIEW)).setup().get();
        StartProgram.runUntil(() -> incoming.findViewById(R.id.call_screen_voice_mail).isShown());
        incoming.findViewById(R.id.call_screen_voice_mail).performClick();
        StartProgram.runUntil(() -> FarEnd.received().contains("Call " + ringing + " sent to voicemail"));
        assertTrue(FarEnd.activeCalls().isEmpty());
        StartProgram.runUntil(incoming::isFinishing);
        // another call is pushed to the user's mobile from its screen, which closes as the call ends
        int pushed = FarEnd.callIn("alice@example.org", "sip:5554321@example.org", "");
        AbstractActivity second = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).setAction(Intent.ACTION_VIEW)).setup().get();
        StartProgram.runUntil(() -> second.findViewById(R.id.call_screen_push_to_cell).isShown());
        second.findViewById(R.id.call_screen_push_to_cell).performClick();
        StartProgram.runUntil(() -> FarEnd.received().contains("Call " + pushed + " pushed to sip:mymobile@example.org")
                && second.isFinishing());

        ((EditText) main.findViewById(R.id.dialer_number)).setText("*****629564#####");
        main.findViewById(R.id.dialer_dial_button).performClick();
        StartProgram.runUntil(() -> BriaGraph.INSTANCE.getSettings().getBool(ESetting.MaxLogging));

        // the Call Log tab is the Genband call log, with the VoIP call placed above
        ContactsTest.openTab(main, EScreenSet.HISTORY, EMainScreenList.GENBAND_CALL_LOG_LIST);
        RecyclerView list = main.findViewById(R.id.call_log_master_screen_recycler_view);
        StartProgram.runUntil(() -> { StartProgram.frames(main); return CallLogListScreenTest.rows(list).containsKey("5551234"); });
        servers.stop();
    }
}
