/*
 * Starts alice's registered account, has Bob and Carol join the conference link the server gives
 * her, and opens that link as another app would, which brings up the call screen. On its video
 * page the test drives the conference toolbar and the participant list dialog it opens. Each tap
 * is followed by StartProgram.runUntil, which waits until the far end's conference state (mute,
 * removal, lock, recording, video layout) or the clipboard shows the change, so the steps run in
 * order and each builds on the one before. The private helpers read the list's laid-out rows and
 * look participants up at the far end by display name.
 */
package com.lanvino.voip.ui.call.vccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.counterpath.sdk.FarEnd;
import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The user hosts the own conference, from the program's start: the participant list of the call
 * screen shows the far end's participants, and the moderator's mute, removal, lock, network
 * recording and video layout change them at the bridge; the join link is copied.
 */
@RunWith(RobolectricTestRunner.class)
public class VccsParticipantListTest {

    @Test
    public void theModeratorSeesAndChangesTheParticipants() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Conferences.start sets the conference server before the licensed start and returns only
        // once the primary account is registered.
        Conferences.start(app);
        // the server tells the own conference's link once the SIP stack is up
        StartProgram.runUntil(() -> !BriaGraph.INSTANCE.getSettings().getStr(ESetting.CollabHostConferenceLink).isEmpty());
        // Read once more after the wait, so the link is known to be non-empty here.
        String link = BriaGraph.INSTANCE.getSettings().getStr(ESetting.CollabHostConferenceLink);
        // Bob and Carol join before alice opens the link, so the list already holds both when it
        // first shows.
        FarEnd.joinConference(link, "Bob", "bob@example.org");
        FarEnd.joinConference(link, "Carol", "carol@example.org");

        Conferences.openLink(app, link);
        // Joining her own conference places a call from alice to sip:alice@localhost; the call
        // screen is taken only after the far end has recorded that call.
        StartProgram.runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:alice@localhost"));

        // the call screen that joining brings up
        Activity call = StartProgram.startNext(app);
        assertTrue(call instanceof CallActivity);
        ViewPager pages = call.findViewById(R.id.call_screen_view_pager);
        // The pager is switched only once it has its second page; passing false skips the scroll,
        // so item 1 is current at once.
        StartProgram.runUntil(() -> pages.getAdapter().getCount() == 2);
        pages.setCurrentItem(1, false);
        // the conference's toolbar shows on the video page; its items are tapped as shown
        androidx.appcompat.widget.Toolbar toolbar = call.findViewById(R.id.video_screen_toolbar);
        // once the bridge has the user in, as its moderator
        StartProgram.runUntil(() -> toolbar.getMenu().findItem(R.id.collab_toolbar_lock_conference) != null
                && toolbar.getMenu().findItem(R.id.collab_toolbar_lock_conference).isVisible());
        // Waiting for the lock item first ensures alice is in as moderator before the participants
        // item is tapped.
        StartProgram.tapMenuItem(toolbar, R.id.collab_toolbar_participants);

        // Waits until the latest dialog is the one holding the active participants' list.
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.vccs_participants_recycler_active) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView active = list.findViewById(R.id.vccs_participants_recycler_active);
        // The wait ends only when exactly Bob and Carol show, in that order, with alice not among
        // the rows.
        StartProgram.runUntil(() -> names(active).equals(List.of("Bob", "Carol")));

        // Carol's mute is checked at the bridge through the far end's participant status, not on
        // the row.
        row(active, "Carol").findViewById(R.id.vccs_active_participant_item_mute).performClick();
        StartProgram.runUntil(() -> participant(link, "Carol").isMuted());
        // Bob's row view is kept, so the remove button clicked is on the same row that was tapped.
        View bob = row(active, "Bob");
        bob.performClick();
        bob.findViewById(R.id.vccs_active_participant_item_remove).performClick();
        StartProgram.runUntil(() -> names(active).equals(List.of("Carol")));
        // participant returns null once no far-end participant has the display name Bob.
        assertTrue(participant(link, "Bob") == null);
        // the list's toolbar: the moderator unmutes everyone
        StartProgram.tapMenuItem(list.findViewById(R.id.toolbar), R.id.mi_unmute_all_participants);
        // Unmute all clears the mute set on Carol above.
        StartProgram.runUntil(() -> !participant(link, "Carol").isMuted());
        // Dismissed so the later latest-dialog lookups find the video settings dialog.
        list.dismiss();

        StartProgram.tapMenuItem(toolbar, R.id.collab_toolbar_lock_conference);
        // The lock is checked at the bridge, where the Locked option reads 1.
        StartProgram.runUntil(() -> FarEnd.conference(link).getOption(VccsConference.Option.Locked) == 1);
        // A locked conference refuses a new join, which FarEnd.joinConference reports as -1.
        assertEquals(-1, FarEnd.joinConference(link, "Dave", "dave@example.org"));
        StartProgram.tapMenuItem(toolbar, R.id.collab_toolbar_network_recording_on);
        StartProgram.runUntil(() -> FarEnd.conference(link).getOption(VccsConference.Option.Recording) == 1);

        StartProgram.tapMenuItem(toolbar, R.id.collab_toolbar_video_settings);
        // Waits until the latest dialog holds the bridge focus check box, that is the video
        // settings dialog.
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ck_video_bridge_focus) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ck_video_bridge_focus).performClick();
        // The layout is compared by its numeric value, since getOption returns numbers.
        StartProgram.runUntil(() -> FarEnd.conference(link).getOption(VccsConference.Option.VideoLayout)
                == VccsConference.VideoLayout.Focus.getValue());
        ShadowDialog.getLatestDialog().dismiss();

        StartProgram.tapMenuItem(toolbar, R.id.collab_toolbar_copy_vccs_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text need only contain the link, so extra text around it still passes.
        StartProgram.runUntil(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(link));
    }

    /**
     * Collects the display names of the rows the RecyclerView has attached, in child order; an
     * empty list when no row is laid out.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.vccs_active_participant_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first attached row whose name matches; the AssertionError names the missing
     * participant so the test fails with it.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.vccs_active_participant_item_name)).getText().toString())) return row;
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Looks the participant up at the far end by display name, first match winning; null when none
     * matches, which the removal check relies on.
     */
    private static VccsConference.ParticipantStatus participant(String link, String name) {
        for (VccsConference.ParticipantStatus p : FarEnd.conferenceParticipants(link)) {
            if (p.getDisplayName().equals(name)) return p;
        }
        return null;
    }
}
