package com.lanvino.voip.ui.main.im;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.counterpath.sdk.FarEnd;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.vccs.Conferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A conference link that a buddy sends in a chat shows as a conference invitation, and its join
 * button joins the conference, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceLinkMessageTest {

    @Test
    public void theJoinButtonOfALinkInAChatJoinsTheConference() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = FarEnd.startConference("bob@example.org", "Bob", "");
        Activity main = Conferences.start(app);
        StartProgram.runUntil(() -> FarEnd.sendMessage("alice@example.org", "bob@example.org", link));

        View root = main.getWindow().getDecorView();
        StartProgram.runUntil(() -> StartProgram.shownWithText(root, app.getString(R.string.tChat)) != null);
        StartProgram.shownWithText(root, app.getString(R.string.tChat)).performClick();
        StartProgram.frames(main);
        StartProgram.runUntil(() -> StartProgram.shownWithText(root, link) != null);
        StartProgram.shownWithText(root, link).performClick();
        // the pager scrolls to the conversation as its frames are drawn
        StartProgram.frames(main);
        StartProgram.runUntil(() -> StartProgram.shownWithText(root, app.getString(R.string.tJoinNow)) != null);
        StartProgram.shownWithText(root, app.getString(R.string.tJoinNow)).performClick();
        StartProgram.runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:bob@localhost"));
    }
}
