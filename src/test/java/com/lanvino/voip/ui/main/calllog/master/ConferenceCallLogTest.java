/*
 * Starts a conference hosted by a far-end user, opens its link in the app, and waits until the far
 * end holds one active call and has received the expected call line, then hangs that call up. In
 * the Call Log tab the test finds the row shown with the host's name. Tapping that row's
 * collaboration call button must then produce a second identical received line, which shows that
 * the log joins the conference again.
 */
package com.lanvino.voip.ui.main.calllog.master;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.vccs.Conferences;
import com.lanvino.voip.ui.main.contacts.ContactsTest;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A conference joined shows in the call log as the conference, and its call button joins it
 * again, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallLogTest {

    @Test
    public void theCallLogJoinsAConferenceAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = FarEnd.startConference("bob@example.org", "Bob", "");
        Conferences.start(app);
        String call = "Call from alice@example.org to sip:bob@localhost";
        Activity main = Conferences.openLink(app, link);
        StartProgram.runUntil(() -> FarEnd.activeCalls().size() == 1 && FarEnd.received().contains(call));
        FarEnd.hangUp(FarEnd.activeCalls().get(0));
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty());

        View root = main.getWindow().getDecorView();
        ContactsTest.openTab((AbstractActivity) main, EScreenSet.HISTORY, EMainScreenList.CALL_LOG_LIST);
        StartProgram.runUntil(() -> StartProgram.shownWithText(root, "Bob") != null);
        View row = StartProgram.shownWithText(root, "Bob");
        while (row.findViewById(R.id.call_log_collaboration_group_call_button) == null) row = (View) row.getParent();
        row.findViewById(R.id.call_log_collaboration_group_call_button).performClick();
        // Requiring exactly two matching lines tells the rejoin apart from the first join, which
        // already put one such line in the received list.
        StartProgram.runUntil(() -> FarEnd.received().stream().filter(call::equals).count() == 2);
    }
}
