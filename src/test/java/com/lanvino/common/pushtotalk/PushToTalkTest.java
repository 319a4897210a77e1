package com.lanvino.common.pushtotalk;

import static com.lanvino.voip.StartProgram.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity;
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.call.PlacedCallTest;
import com.lanvino.voip.ui.main.contacts.ContactTabManager;
import com.lanvino.voip.ui.ptt.PttActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Push-to-talk from the start: a provisioned channel, pinned and made the default on the contacts'
 * push-to-talk tab (whose note reads how to set a default channel; its pinned tile, labels and
 * empty state read), opened from its tile gets a session of the service; the far end's
 * talk shows and is logged, the user's talk reaches the far end, the chosen audio device and mute
 * act, an ended session leaves the speaker (the next call does not start on it), and a session the
 * far end opens while the screen is away shows a notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushToTalkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aChannelSessionCarriesBothSidesTalk() throws Exception {
        Settings settings = provisionChannels();
        settings.set(ESetting.PttUnicastPort, 5004);
        settings.set(ESetting.PttConfServiceAddress, "localhost");
        AbstractActivity main = StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        runUntil(() -> received("PTT service of alice@example.org on port 5004, ranges, conference service localhost"));

        // contacts, then its push-to-talk tab, then the channel
        ((ViewGroup) main.findViewById(R.id.main_navigation_tabs)).getChildAt(1).performClick();
        runUntil(() -> main.findViewById(R.id.contact_root_screen_tabs) != null);
        TabLayout tabs = main.findViewById(R.id.contact_root_screen_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == ContactTabManager.Tab.PTT) tabs.getTabAt(i).select();
        }
        runUntil(() -> main.findViewById(R.id.ptt_channels_all_channels) != null
                && ((RecyclerView) main.findViewById(R.id.ptt_channels_all_channels)).getChildCount() == 2);
        // no channel is the default yet: the note says how to set one
        assertTrue(StartProgram.readable(main.findViewById(R.id.ptt_tap_to_set_default)));
        // its star pins "ops": a square tile under the pinned label; a long press makes it the default
        RecyclerView all = main.findViewById(R.id.ptt_channels_all_channels);
        all.getChildAt(0).findViewById(R.id.ptt_channel_pin_star).performClick();
        RecyclerView pinned = main.findViewById(R.id.ptt_channels_pinned_channels);
        runUntil(() -> pinned.isShown() && pinned.getChildCount() == 1 && pinned.getChildAt(0).getWidth() > 0);
        assertEquals(pinned.getChildAt(0).getWidth(), pinned.getChildAt(0).getHeight());
        assertTrue(StartProgram.readable(main.findViewById(R.id.ptt_channels_pinned_label)));
        assertTrue(StartProgram.readable(pinned.getChildAt(0).findViewById(R.id.ptt_channel_id)));
        all.getChildAt(0).performLongClick();
        StartProgram.chooseMenuItem(app, Menu.NONE);
        View defaultChannel = main.findViewById(R.id.ptt_default_channel_defined);
        runUntil(defaultChannel::isShown);
        assertTrue(StartProgram.readable(defaultChannel.findViewById(R.id.ptt_channel_label)));
        assertTrue(StartProgram.readable(defaultChannel.findViewById(R.id.ptt_channel_id)));
        // the tile opens the channel
        pinned.getChildAt(0).performClick();
        ActivityController<PttActivity> screen = StartProgram.startNext(app, PttActivity.class);
        PttActivity ptt = screen.get();
        TextView status = ptt.findViewById(R.id.ptt_coordinator_status);
        runUntil(() -> status.getText().toString().equals(app.getString(R.string.tPttPressAndHoldToTalk)));
        assertEquals("ops", ((TextView) ptt.findViewById(R.id.ptt_coordinator_main_text)).getText().toString());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        assertEquals(1, FarEnd.pttTalk("ops", "bob@example.org", "Bob"));
        runUntil(() -> status.getText().toString().equals("Bob is talking"));
        runUntil(() -> logged(PttCallType.INCOMING, "ops", "Bob"));
        FarEnd.pttStopTalking("ops");
        runUntil(() -> status.getText().toString().equals(app.getString(R.string.tPttPressAndHoldToTalk)));

        View mic = ptt.findViewById(R.id.ptt_coordinator_mic_button);
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        runUntil(() -> received("PTT talk ops from alice@example.org")
                && status.getText().toString().equals(app.getString(R.string.tPttSpeakNow)));
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        runUntil(() -> received("PTT release ops"));

        // a headset is plugged in and chosen: the audio leaves the speaker
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        ImageView audioDevice = ptt.findViewById(R.id.ptt_coordinator_settings);
        assertTrue(audioDevice.isShown() && audioDevice.getHeight() > 0 && audioDevice.getDrawable() != null);
        audioDevice.performClick();
        ViewGroup devices = latestDialog().findViewById(R.id.ptt_audio_device_choice_items);
        row(devices, app.getString(R.string.tAudioOutput_Headset)).performClick();
        runUntil(() -> !audio.isSpeakerphoneOn());
        // back on the speaker, End gives the output back to the default
        audioDevice.performClick();
        row(latestDialog().findViewById(R.id.ptt_audio_device_choice_items), app.getString(R.string.tAudioOutput_Speaker)).performClick();
        runUntil(audio::isSpeakerphoneOn);

        ptt.findViewById(R.id.ptt_coordinator_end_broadcast).performClick();
        runUntil(() -> received("PTT end ops") && ptt.isFinishing());
        assertFalse(audio.isSpeakerphoneOn());
        screen.pause().stop().destroy();

        // the far end opens a session while the screen is away: a notification shows it
        assertEquals(1, FarEnd.pttTalk("field", "carol@example.org", "Carol"));
        runUntil(() -> pttNotification() != null);
        assertEquals("field", pttNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        pttNotification().contentIntent.send();
        PttActivity shown = StartProgram.startNext(app, PttActivity.class).get();
        TextView shownStatus = shown.findViewById(R.id.ptt_coordinator_status);
        runUntil(() -> shownStatus.getText().toString().equals("Carol is talking"));

        // muted until turned back on, sessions that come in are declined and logged as missed
        shown.findViewById(R.id.ptt_coordinator_mute).performClick();
        StartProgram.tapInDialog(app.getString(R.string.tPttMuteUntilTurnedBackOn));
        shown.findViewById(R.id.ptt_coordinator_end_broadcast).performClick();
        runUntil(() -> pttNotification() == null && received("PTT end field"));
        int ends = count("PTT end field");
        // the far end talks once the service listens again (a settings change may restart it)
        runUntil(() -> FarEnd.pttTalk("field", "carol@example.org", "Carol") == 1);
        runUntil(() -> logged(PttCallType.MISSED, "field", "Carol") && count("PTT end field") == ends + 1);
        assertEquals(null, pttNotification());

        // the channels withdrawn, the tab says there are none
        settings.set(ESetting.PttChannels, Collections.emptyList());
        TextView none = main.findViewById(R.id.ptt_channels_no_channels_available);
        runUntil(() -> none.isShown() && !pinned.isShown());
        assertTrue(StartProgram.readable(none));

        // the next call (its session on the speaker ended) does not start on the speaker
        TabsLayout navigation = main.findViewById(R.id.main_navigation_tabs);
        navigation.getChildAt(navigation.indexOf(EScreenSet.DIALER)).performClick();
        runUntil(() -> main.findViewById(R.id.dialer_dial_button).isShown());
        PlacedCallTest.dial(main, "1002");
        AbstractActivity call = StartProgram.startNext(app, CallActivity.class).get();
        runUntil(() -> app.getString(R.string.tInCall).contentEquals(((TextView) call.findViewById(R.id.call_screen_call_state)).getText()));
        assertFalse(audio.isSpeakerphoneOn());
        call.findViewById(R.id.call_screen_hangup).performClick();
        runUntil(() -> FarEnd.activeCalls().isEmpty());
    }

    /** The channels "ops" and "field", provisioned and enabled as provisioning writes them. */
    static Settings provisionChannels() {
        Settings settings = BriaGraph.INSTANCE.getSettings();
        settings.set(ESetting.PttChannels, Arrays.asList("ops", "field"));
        settings.set(ESetting.PttEnabledChannels, Arrays.asList("ops", "field"));
        return settings;
    }

    private static boolean received(String start) {
        return FarEnd.received().stream().anyMatch(line -> line.startsWith(start));
    }

    private static int count(String line) {
        return Collections.frequency(FarEnd.received(), line);
    }

    static boolean logged(PttCallType type, String remoteId, String name) {
        List<PttCallLogEntity> log = BriaGraph.INSTANCE.getCallLogDatabase().pttCallLogDao()
                .getAllBlocking(BriaGraph.INSTANCE.getSettings().getOwner());
        for (PttCallLogEntity e : log) {
            if (e.getCallType() == type && e.getRemoteId().equals(remoteId) && e.getRemoteDisplayName().equals(name)) return true;
        }
        return false;
    }

    private Notification pttNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("ptt_channel_id".equals(n.getChannelId())) return n;
        }
        return null;
    }

    private static Dialog latestDialog() {
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.ptt_audio_device_choice_item_name);
            if (name != null && text.equals(name.getText().toString())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }
}
