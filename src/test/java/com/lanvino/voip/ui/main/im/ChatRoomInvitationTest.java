/*
 * Starts bob's XMPP account and has the far end invite him from carol to a room. He joins from the
 * Join button inside carol's chat and must see a room member's message. He then leaves through the
 * room's details. The far end has to log the leave, and a further message into the room must be
 * refused.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.tapMenuItem;
import static com.lanvino.voip.StartProgram.chooseMenuItem;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.send;
import static com.lanvino.voip.ui.main.im.ChatRoomTest.openRoomsTab;
import static com.lanvino.voip.ui.main.im.ChatRoomTest.row;
import static com.lanvino.voip.ui.main.im.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** An invitation is joined from the inviter's chat and the room is left from its details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomInvitationTest {

    @Test
    public void anInvitationIsJoinedFromTheInvitersChatAndTheRoomIsLeftFromItsDetails() throws Exception {
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"));
        String room = "team@conference.example.org";
        // The invitation is sent after licensedStart and retried until the far end reports
        // success, so it reaches a running session.
        runUntil(() -> FarEnd.inviteToRoom("bob@example.org", room, "carol@example.org", ""));
        openChatTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list_recycler_view);
        // The invitation arrives as a conversation under the inviter's address in the Chat tab,
        // not as a room in the Rooms tab.
        runUntil(() -> row(list, "carol@example.org") != null);
        row(list, "carol@example.org").performClick();
        RecyclerView invitation = main.findViewById(R.id.conversation_screen_recycler_view);
        // The join button belongs to a message item inside the conversation's RecyclerView, so it
        // is searched for there, with frames(main) run before each search.
        runUntil(() -> { StartProgram.frames(main); return invitation.findViewById(R.id.im_item_join_button) != null; });
        invitation.findViewById(R.id.im_item_join_button).performClick();

        // A true result from sayInRoom shows the far end counts bob in the room, which only the
        // join could have done.
        runUntil(() -> FarEnd.sayInRoom(room, "dave@example.org", "welcome bob"));
        runUntil(() -> { StartProgram.frames(main);
            return text(main.findViewById(R.id.conversation_screen_recycler_view)).contains("welcome bob"); });
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar(), R.id.mi_chat_room_configuration);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN));
        // The leave row is clicked through its overlay view, the clickable part of the details
        // row.
        main.findViewById(R.id.room_details_leave_room_overlay).performClick();
        // The far end's received log is the proof that the leave reached the server, not just the
        // local screen.
        runUntil(() -> FarEnd.received().contains("Room " + room + " left by bob@example.org"));
        // This is a single check and not a wait: the leave has already been confirmed above, so a
        // false result must hold at once.
        assertFalse(FarEnd.sayInRoom(room, "dave@example.org", "still there?"));
    }
}
