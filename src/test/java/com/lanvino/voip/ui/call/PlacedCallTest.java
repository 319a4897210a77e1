package com.lanvino.voip.ui.call;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call placed from the dialer opens the call screen, which shows the far end; mute, hold and
 * resume, DTMF and hang-up reach the far end and show on the screen, and so does the far end's
 * hold; the output button moves the call between speaker and earpiece. An empty number places
 * nothing, a call the far end refuses ends with a message, another application's call intent
 * places its call, and a hidden number is not shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacedCallTest {

    static boolean farEndGot(Predicate<String> line) {
        return FarEnd.received().stream().anyMatch(line);
    }

    static String text(AbstractActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the number into the dialer shown in the activity and taps Dial. */
    public static void dial(AbstractActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.dialer_number)).setText(number);
        activity.findViewById(R.id.dialer_dial_button).performClick();
    }

    @Test
    public void aPlacedCallShowsTheFarEndAndItsControlsReachIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), false);
        AbstractActivity main = StartProgram.licensedStart(app, data(EAccountType.Sip, "alice", "example.org"));
        StartProgram.runUntil(() -> main.findViewById(R.id.dialer_dial_button).isEnabled());

        dial(main, "");
        StartProgram.runUntil(() -> true);
        assertTrue(FarEnd.activeCalls().isEmpty());
        assertNull(shadowOf(app).peekNextStartedActivity());

        dial(main, "1002");
        StartProgram.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        AbstractActivity call = (AbstractActivity) StartProgram.startNext(app);
        assertTrue(call instanceof CallActivity);
        StartProgram.runUntil(() -> app.getString(R.string.tInCall).equals(text(call, R.id.call_screen_call_state)));
        assertTrue(text(call, R.id.call_screen_display_name).startsWith("1002"));
        int handle = FarEnd.activeCalls().get(0);

        call.findViewById(R.id.button_mute).performClick();
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call " + handle + " muted")));
        assertTrue(((TwoStateImageView) call.findViewById(R.id.button_mute)).isActive());

        call.findViewById(R.id.button_hold).performClick();
        StartProgram.runUntil(() -> app.getString(R.string.tOnHold).equals(text(call, R.id.call_screen_call_state)));
        assertTrue(farEndGot(l -> l.equals("Call " + handle + " held")));
        call.findViewById(R.id.button_hold).performClick();
        StartProgram.runUntil(() -> app.getString(R.string.tInCall).equals(text(call, R.id.call_screen_call_state)));
        assertTrue(farEndGot(l -> l.equals("Call " + handle + " resumed")));

        // the speaker plays (the device has no phone of its own); the output button moves the call to the earpiece and back
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        String speaker = app.getString(R.string.tAudioOutput_Speaker);
        StartProgram.runUntil(() -> speaker.contentEquals(call.findViewById(R.id.output_button).getContentDescription()));
        call.findViewById(R.id.output_button).performClick();
        StartProgram.runUntil(() -> app.getString(R.string.tAudioOutput_Earphone).contentEquals(
                call.findViewById(R.id.output_button).getContentDescription()));
        assertFalse(audio.isSpeakerphoneOn());
        call.findViewById(R.id.output_button).performClick();
        StartProgram.runUntil(audio::isSpeakerphoneOn);

        call.findViewById(R.id.dtmf_button).performClick();
        StartProgram.runUntil(() -> call.findViewById(R.id.dialer_keypad) != null);
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND}) {
            call.findViewById(R.id.dialer_keypad).findViewWithTag(key).performClick();
        }
        // the far end hears exactly the tones pressed, one each
        String tones = "DTMF 1 on call " + handle + ",DTMF 9 on call " + handle + ",DTMF * on call " + handle + ",DTMF # on call " + handle;
        StartProgram.runUntil(() -> String.join(",", FarEnd.received().stream().filter(l -> l.startsWith("DTMF ")).toArray(String[]::new)).equals(tones));
        // the tones typed and the account's state read on the call's background
        assertTrue(StartProgram.readable(call.findViewById(R.id.dialer_number)));
        assertTrue(StartProgram.readable(call.findViewById(R.id.dialer_account_status)));
        call.onBackPressed();

        FarEnd.hold(handle, true);
        StartProgram.runUntil(() -> app.getString(R.string.tOnHoldbyOtherParty).equals(text(call, R.id.call_screen_call_state)));
        FarEnd.hold(handle, false);
        StartProgram.runUntil(() -> app.getString(R.string.tInCall).equals(text(call, R.id.call_screen_call_state)));
        StartProgram.screenshot(call, "call-screen");

        call.findViewById(R.id.call_screen_hangup).performClick();
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty() && call.isFinishing());

        // the next call's keypad starts empty, without the tones of the call before
        dial(main, "2002");
        AbstractActivity next = StartProgram.startNext(app);
        StartProgram.runUntil(() -> app.getString(R.string.tInCall).equals(text(next, R.id.call_screen_call_state)));
        next.findViewById(R.id.dtmf_button).performClick();
        StartProgram.runUntil(() -> next.findViewById(R.id.dialer_keypad) != null);
        assertEquals("", text(next, R.id.dialer_number));
        FarEnd.hangUp(FarEnd.activeCalls().get(0));
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty() && next.isFinishing());

        FarEnd.answerOutgoingWith(486);
        dial(main, "1003");
        StartProgram.runUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Busy Here"));
        assertTrue(farEndGot(l -> l.endsWith("sip:1003@example.org refused with 486")));
        assertTrue(FarEnd.activeCalls().isEmpty());

        FarEnd.answerOutgoingWith(200);
        // another application asks for a call with a scheme that the manifest's call filter names
        Intent sips = new Intent(Intent.ACTION_CALL, Uri.parse("sips:1005@example.org"));
        sips.setClassName(app, app.getPackageManager().resolveActivity(sips, 0).activityInfo.name);
        Robolectric.buildActivity(MainActivity.class, sips).setup();
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call from alice@example.org to sip:1005@example.org")));
        FarEnd.hangUp(FarEnd.activeCalls().get(0));
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty());

        // with the number hidden the far end sees an anonymous caller
        BriaGraph.INSTANCE.getSettings().set(ESetting.HideMyNumber, true);
        dial(main, "1004");
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call from anonymous to sip:1004@example.org")));
    }
}
