/*
 * One Robolectric test takes a single SIP call through its media features from the call screen,
 * using the dialing, text and far-end helpers from PlacedCallTest and the start and polling
 * helpers from StartProgram. The setup registers cameras and grants storage and overlay
 * permissions before the licensed start, because later steps depend on each of them. Each step
 * clicks a control or menu item and then waits with runUntil until the screen or the FarEnd log
 * shows the result. The steps run in order on the one call, identified by the handle read once the
 * call is in progress.
 */
package com.lanvino.voip.ui.call;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.voip.ui.call.PlacedCallTest.dial;
import static com.lanvino.voip.ui.call.PlacedCallTest.farEndGot;
import static com.lanvino.voip.ui.call.PlacedCallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the call screen: video is added (the far end answers with its own) and removed, the camera
 * is swapped, the call is recorded into a WAV file that joins the call log, the statistics show
 * the SIP stack's figures; while the program is in the background the call head stands for the
 * call and brings the call screen back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMediaTest {

    /**
     * Reads the views held by the shadow window manager, which is where the call head's overlay
     * views appear. Callers read it again on each poll because overlays come and go as the program
     * changes state.
     */
    private static List<View> overlays(Application app) {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    @Test
    public void videoRecordingStatisticsAndTheCallHead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a front and a back camera with the camera shadow. The later swap is expected
        // to report video from the back camera, so a back camera has to exist.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Granted before the program starts, ahead of the recording step, which produces a file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Allows drawing over other apps, so the call head can appear once the program goes to the
        // background.
        ShadowSettings.setCanDrawOverlays(true);
        BriaGraph.INSTANCE.getSettings().set(ESetting.UseCallHeads, true); // as the wizard's call head page saves it
        // The account encrypts audio always, which is why the statistics later must contain "audio
        // encrypted: true".
        AbstractActivity main = StartProgram.licensedStart(app, data(EAccountType.Sip, "alice", "example.org",
                EAccountSetting.EncryptAudio, EEncryptAudio.Always));
        StartProgram.runUntil(() -> main.findViewById(R.id.dialer_dial_button).isEnabled());
        dial(main, "1002");
        // Waits for the call screen's launch intent, then starts that activity and waits until it
        // reports the call as in progress.
        StartProgram.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        AbstractActivity call = (AbstractActivity) StartProgram.startNext(app);
        StartProgram.runUntil(() -> app.getString(R.string.tInCall).equals(text(call, R.id.call_screen_call_state)));
        // The FarEnd log names calls by this handle. For example, handle 1 yields the line "Video
        // on call 1".
        int handle = FarEnd.activeCalls().get(0);

        call.findViewById(R.id.menu_button).performClick();
        StartProgram.chooseMenuItem(app, R.id.call_option_add_video);
        StartProgram.runUntil(() -> app.getString(R.string.tVideoNumber).equals(text(call, R.id.call_screen_call_state)));
        assertTrue(farEndGot(l -> l.equals("Video on call " + handle)));
        // The front/back camera control exists only once video is on, so the test waits for it
        // before clicking.
        StartProgram.runUntil(() -> call.findViewById(R.id.call_screen_camera_front_back) != null);
        call.findViewById(R.id.call_screen_camera_front_back).performClick();
        // Polled rather than asserted once, since the far end may log the camera change after the
        // click returns.
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call " + handle + " video from the back camera")));
        call.findViewById(R.id.menu_button).performClick();
        StartProgram.chooseMenuItem(app, R.id.call_option_remove_video);
        StartProgram.runUntil(() -> app.getString(R.string.tInCall).equals(text(call, R.id.call_screen_call_state)));
        assertTrue(farEndGot(l -> l.equals("Video off on call " + handle)));

        call.findViewById(R.id.menu_button).performClick();
        StartProgram.chooseMenuItem(app, R.id.call_option_recording_on);
        // The recording icon showing and the far end hearing a recording tone together confirm
        // that recording started.
        StartProgram.runUntil(() -> call.findViewById(R.id.call_screen_recording_icon).isShown());
        assertTrue(farEndGot(l -> l.equals("Recording tone on call " + handle)));

        call.findViewById(R.id.menu_button).performClick();
        StartProgram.chooseMenuItem(app, R.id.call_option_call_stats);
        StartProgram.runUntil(() -> call.findViewById(R.id.call_stats_text) != null);
        String statistics = text(call, R.id.call_stats_text);
        // The full statistics text is the failure message, so a failed check shows what the screen
        // actually held.
        assertTrue(statistics, statistics.contains("audio encrypted: true") && statistics.contains("Codec OPUS"));
        call.onBackPressed();

        // the user leaves the program: the call head stands for the call over other apps
        BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().notify(BackgroundOrForegroundState.Background);
        // The call head is recognised as an overlay TextView showing the dialed number "1002".
        StartProgram.runUntil(() -> overlays(app).stream().anyMatch(v -> v instanceof TextView
                && "1002".contentEquals(((TextView) v).getText())));
        // The last overlay view is clicked as the call head. It must launch CallActivity to bring
        // the call screen back.
        overlays(app).get(overlays(app).size() - 1).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Hanging up from the far end must remove the call head. The recording is then expected to
        // be finalised afterwards.
        FarEnd.hangUp(handle);
        StartProgram.runUntil(() -> overlays(app).stream().noneMatch(v -> v instanceof TextView
                && "1002".contentEquals(((TextView) v).getText())));
        // the recording joins the call log under the entry's id
        StartProgram.runUntil(() -> RecordingUtils.getRecordingFiles(app).length == 1
                && RecordingUtils.getRecordingFiles(app)[0].getName().matches("rec_\\d+\\.wav"));
        // The single recording file is read back. Its first four bytes must be the "RIFF" tag that
        // opens a WAV file.
        File recording = RecordingUtils.getRecordingFiles(app)[0];
        assertEquals("RIFF", new String(Files.readAllBytes(recording.toPath()), 0, 4));
    }
}
