package com.lanvino.voip.ui.main.settings.advanced;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.counterpath.sdk.android.SipAudioAndroid;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import localhost.LogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The advanced settings: the call statistics read on the page; with the log written (its switch on
 * the page), "Send log" sends the log and the user's description to the log server, and the dialog
 * shows the server's reference; the microphone gain chosen in its dialog reaches the audio of the SDK.
 * On a tablet the Settings tab opens its titled list, and a page from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedSettingsTest {

    @Test
    public void theLogReachesTheLogServerAndTheGainReachesTheAudio() throws Exception {
        LogServer server = new LogServer();
        BriaGraph.INSTANCE.getSettings().set(ESetting.LogServerUrl, server.url("/logs"));
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        // the Settings list shows its title
        SettingsSteps.openSettingsTab(activity);
        assertTrue(SettingsSteps.titled(activity, EMainScreenList.SETTINGS, R.string.tSettings, false));
        SettingsSteps.click(activity.getWindow().getDecorView(), activity.getString(R.string.tAdvancedSettings));
        // the call statistics read on the settings page, under their title and up arrow
        SettingsSteps.clickPreference(activity, "CallStatistics");
        StartProgram.runUntil(() -> activity.findViewById(R.id.call_stats_text) != null);
        assertTrue(StartProgram.readable(activity.findViewById(R.id.call_stats_text)));
        assertTrue(SettingsSteps.titled(activity, EMainScreenList.CALL_STATS, R.string.tCallStatistics, true));
        activity.onBackPressed();

        SettingsSteps.clickPreference(activity, "VerboseLogging");
        SettingsSteps.clickPreference(activity, "SendLog");
        View sendLog = SettingsSteps.dialog();
        SettingsSteps.click(sendLog, activity.getString(R.string.tYes));
        ((EditText) sendLog.findViewById(R.id.send_log_description)).setText("calls drop after a minute");
        SettingsSteps.click(sendLog, activity.getString(R.string.tSendLogContinue));
        StartProgram.runUntil(() -> !server.received().isEmpty());
        LogServer.Upload upload = server.received().get(0);
        assertEquals("alice", upload.fields.get("username"));
        assertEquals("calls drop after a minute", upload.files.get("description.txt"));
        StartProgram.runUntil(() -> SettingsSteps.findText(sendLog, upload.referenceId) != null);
        // sent: the progress is gone; the reference reads on a page as wide as the other dialogs (280dp)
        assertFalse(sendLog.findViewById(R.id.send_log_progress_message).isShown());
        TextView refId = sendLog.findViewById(R.id.send_log_ref_id);
        assertTrue(StartProgram.readable(refId) && refId.getWidth() >= 280 * activity.getResources().getDisplayMetrics().density);
        SettingsSteps.click(sendLog, activity.getString(R.string.tOk));

        SettingsSteps.clickPreference(activity, "AudioGainDialog");
        View gain = SettingsSteps.dialog();
        ((SeekBar) gain.findViewById(R.id.seekBar)).setProgress(4);
        SettingsSteps.click(gain, activity.getString(R.string.tOk));
        SipAudioAndroid audio = SipAudioAndroid.get(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone());
        StartProgram.runUntil(() -> audio.getMicrophoneGain() == 2.0f);

        SettingsSteps.clickPreference(activity, "ShowProvisioningResponse");
        assertNotNull(SettingsSteps.findText(SettingsSteps.dialog(), activity.getString(R.string.tLastProvResponse)));
        server.stop();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheSettingsTabOpensItsTitledListAndAPage() throws Exception {
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tAdvancedSettings));
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.ADVANCED));
        assertTrue(SettingsSteps.titled(activity, EMainScreenList.SETTINGS, R.string.tSettings, false));
        StartProgram.screenshot(activity, "tablet-settings");
    }
}
