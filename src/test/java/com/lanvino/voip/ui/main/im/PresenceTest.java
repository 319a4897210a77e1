/*
 * Starts with bob's XMPP account and alice's SIP account, the SIP one set to IM and presence. The
 * test opens the presence page from the Chat list's toolbar, picks Away and checks that the far
 * end logs a presence line for each account. A note typed on the page reaches the far end only
 * once Back returns to the Chat list. Finally, a new OwnPresenceManager built on the same settings
 * and accounts reads Away back from the repository, as the next start would.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.tapMenuItem;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.text;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.presence.EPresenceStatus;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The own presence, changed from the Chat list's toolbar, reaches the far end on XMPP and SIP (its note once the user goes Back) and is kept for the next start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceTest {

    @Test
    public void theChosenPresenceIsPublishedOnXmppAndSip() throws Exception {
        // IsIMPresence is set on the SIP account so that it publishes presence along with the XMPP
        // account.
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org", EAccountSetting.IsIMPresence, true));
        openChatTab(main);
        // The toolbar is looked up from the swipe-refresh's parent, so it belongs to the Chat list
        // screen and not to another screen whose toolbar has the same id.
        View listScreen = (View) main.findViewById(R.id.conversation_list_swipe_refresh).getParent();
        Toolbar toolbar = listScreen.findViewById(R.id.toolbar);
        // The presence item appears only once the list screen's menu is built, so the tap waits
        // for it.
        runUntil(() -> toolbar.getMenu().findItem(R.id.conversation_list_presence) != null);
        tapMenuItem(toolbar, R.id.conversation_list_presence);
        runUntil(() -> main.findViewById(R.id.im_personal_status_recycler_view) != null);
        // the page has its title and up arrow, and its note field says what it holds
        Toolbar bar = main.getNewScreenManager().getScreen(EMainScreenList.PRESENCE_CHANGE).getToolbar();
        assertTrue(bar.getNavigationIcon() != null && StartProgram.readable(SettingsSteps.findText(bar, main.getString(R.string.tMyPresenceNote))));
        // The hint is compared with the same string as the toolbar title, so the field names what
        // it holds.
        assertEquals(main.getString(R.string.tMyPresenceNote), ((TextView) main.findViewById(R.id.im_personal_status_etStatusMessage)).getHint().toString());

        RecyclerView statuses = main.findViewById(R.id.im_personal_status_recycler_view);
        runUntil(() -> text(statuses).contains(main.getString(R.string.pr_status_away)));
        for (int i = 0; i < statuses.getChildCount(); i++) {
            // Compares the row's text with the status name plus a newline, so only a row whose
            // first text is exactly that name is clicked, and not one whose first text merely
            // begins with it.
            if (text(statuses.getChildAt(i)).startsWith(main.getString(R.string.pr_status_away) + "\n")) {
                statuses.getChildAt(i).performClick();
            }
        }
        // Each account logs its own line. The trailing space means that no note is set yet.
        runUntil(() -> FarEnd.received().contains("Presence of bob@example.org: 2 ")
                && FarEnd.received().contains("Presence of alice@example.org: 1200 "));

        // a note, then Back: the Chat list shows again and the note reaches the far end
        ((EditText) main.findViewById(R.id.im_personal_status_etStatusMessage)).setText("At lunch");
        // The note is published on Back, not while it is typed; the check below waits for both the
        // note and the Chat list showing again.
        main.onBackPressed();
        runUntil(() -> FarEnd.received().contains("Presence of bob@example.org: 2 At lunch")
                && main.findViewById(R.id.conversation_list_swipe_refresh).isShown());

        // the next start's presence manager takes the chosen presence up again
        assertEquals(EPresenceStatus.Away, new OwnPresenceManager(BriaGraph.INSTANCE.getSettings(),
                BriaGraph.INSTANCE.getAccounts(), new OwnPresenceRepository(main)).getPresence().getStatus());
    }
}
