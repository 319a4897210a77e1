/*
 * Tests CollaborationController in two ways. Link parsing runs on a fresh controller and checks
 * which conference links are accepted and how they split into socket URL, code and display name.
 * The refusal test starts a PIN-protected conference at the far end and drives the app's
 * controller through a wrong PIN, a locked conference and an unknown one. An observer records each
 * event as a string, which runUntil polls.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.R;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.vccs.Conferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules of conference links and of refused joins. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationControllerTest {

    /**
     * A CopyOnWriteArrayList lets callbacks add while runUntil reads, with no extra locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** Held here: the controller holds its observers weakly. */
    private final ICollaborationObserver observer = new CollabObserverAdapter() {
        @Override public void onPinRequired() { events.add("PIN required"); }
        @Override public void onPinSubscriptionFailed(String serverError) { events.add("wrong PIN"); }
        @Override public void onConferenceIsLocked() { events.add("locked"); }
        // The error reason is part of the string, so the test can match one specific error.
        @Override public void onCollabError(int reason) { events.add("error " + reason); }
    };

    @Test
    public void joinLinksHaveTheCollaborationSchemeOrHttpsAndAJoinPath() {
        CollaborationController controller = new CollaborationController();
        // The collaboration scheme keeps host and port; the socket URL is wss with path /vccs, the
        // code follows /join/, and displayname comes from the query.
        CollaborationController.ParsedLink link = controller.parseLink("collab://bridge.example.org:8443/join/bob?displayname=Ann");
        assertEquals("wss://bridge.example.org:8443/vccs", link.outWebSocketURL);
        assertEquals("bob", link.outConferenceCode);
        assertEquals("Ann", link.outDisplayName);
        // Surrounding spaces are tolerated and https is accepted; without a displayname query the
        // name is null.
        link = controller.parseLink(" https://bridge.example.org/join/bob ");
        assertEquals("bob", link.outConferenceCode);
        assertNull(link.outDisplayName);

        // Rejected in turn: plain http, a path without join, join with no code, text before the
        // link, a link with no host, and the empty string.
        assertNull(controller.parseLink("http://bridge.example.org/join/bob"));
        assertNull(controller.parseLink("https://example.org/news/today"));
        assertNull(controller.parseLink("https://bridge.example.org/join"));
        assertNull(controller.parseLink("see https://bridge.example.org/join/bob"));
        assertNull(controller.parseLink("collab:join/bob"));
        assertNull(controller.parseLink(""));
    }

    @Test
    public void aJoinIsRefusedForAWrongPinALockedAndAnUnknownConference() throws Exception {
        // The conference needs PIN 4321, so 1234 below is wrong.
        String link = FarEnd.startConference("bob@example.org", "Bob", "4321");
        Conferences.start(RuntimeEnvironment.getApplication());
        CollaborationController controller = BriaGraph.INSTANCE.getCollaborationController();
        // Attached weakly, which is why the observer is held in a field.
        controller.getObservable().attachWeakObserver(observer);

        controller.tryToJoinCollabConference(Uri.parse(link));
        StartProgram.runUntil(() -> events.contains("PIN required"));
        controller.sendPinAuthentication("1234");
        StartProgram.runUntil(() -> events.contains("wrong PIN"));
        assertFalse(controller.hasConferenceCall());
        // Leaving resets the controller before the next join attempt.
        controller.leaveConference();

        FarEnd.lockConference(link, true);
        controller.tryToJoinCollabConference(Uri.parse(link));
        StartProgram.runUntil(() -> events.contains("locked"));
        // A locked conference leaves no VCCS connection open.
        assertFalse(controller.hasVccsConnection());

        controller.tryToJoinCollabConference(Uri.parse("https://localhost/join/nobody"));
        // The reason reported is the resource id of the could-not-connect message.
        StartProgram.runUntil(() -> events.contains("error " + R.string.tCollab_Error_CouldNotConnectToTheConference));
        assertFalse(controller.hasConferenceCall());
    }
}
