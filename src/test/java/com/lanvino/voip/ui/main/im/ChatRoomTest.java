package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.tapMenuItem;
import static com.lanvino.voip.StartProgram.chooseMenuItem;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.send;
import static com.lanvino.voip.ui.main.im.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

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

/**
 * Chat rooms from the Chat list: a room of the server's list is joined; a room is created, a
 * member's message shows, the user's message and file reach the room. Each test of rooms has a class, and so a program, of its own: the
 * program's graph outlives a test within one class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomTest {

    @Test
    public void aRoomCreatedFromTheChatListCarriesMessagesBothWays() throws Exception {
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"));
        // a room of the server's list is ticked and joined: its members reach the user
        String lobby = "lobby@conference.example.org";
        FarEnd.sayInRoom(lobby, "dave@example.org", "anyone?");
        openRoomsTab(main);
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION_LIST).getToolbar(), R.id.conversation_list_new);
        chooseMenuItem(RuntimeEnvironment.getApplication(), R.string.tJoinRooms);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.JOIN_ROOM));
        RecyclerView serverRooms = main.getNewScreenManager().getScreen(EMainScreenList.JOIN_ROOM).getLayout()
                .findViewById(R.id.join_room_screen_recycler_view);
        runUntil(() -> row(serverRooms, "lobby") != null);
        row(serverRooms, "lobby").performClick();
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.JOIN_ROOM).getToolbar(), R.id.join_room_mi_add);
        runUntil(() -> FarEnd.sayInRoom(lobby, "dave@example.org", "welcome bob"));
        runUntil(() -> { StartProgram.frames(main);
            return text(main.findViewById(R.id.conversation_screen_recycler_view)).contains("welcome bob"); });

        main.onBackPressed();
        openRoomsTab(main);
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION_LIST).getToolbar(), R.id.conversation_list_new);
        chooseMenuItem(RuntimeEnvironment.getApplication(), R.string.tCreateChatRoom);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_CONF));

        ((EditText) main.findViewById(R.id.chat_room_conf_name)).setText("Team");
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CHAT_ROOM_CONF).getToolbar(), R.id.mi_edit_save);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONVERSATION) && created().size() == 1);
        String room = created().get(0);

        runUntil(() -> FarEnd.sayInRoom(room, "carol@example.org", "hi team"));
        RecyclerView messages = main.findViewById(R.id.conversation_screen_recycler_view);
        runUntil(() -> text(messages).contains("hi team"));
        send(main, "hello room");
        runUntil(() -> FarEnd.received().contains("Room " + room + " message from bob@example.org: hello room"));
        assertEquals(1, created().size());

        // a file goes into the room by upload: its link reaches the room
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        FileTransferTest.pickAndSend(main, FileTransferTest.storedFile("plan.txt", "the plan"));
        runUntil(() -> FarEnd.received().stream().anyMatch(l -> l.startsWith("Room " + room + " message from bob@example.org: file:")
                && l.endsWith("plan.txt")));

        // its owner edits the topic from the room's details, which the room's title opens (as its menu's Room details)
        View conversation = main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getLayout();
        runUntil(() -> conversation.findViewById(R.id.conversation_screen_tvContactName).hasOnClickListeners()
                && main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar().getMenu()
                .findItem(R.id.mi_chat_room_configuration).isVisible());
        conversation.findViewById(R.id.conversation_screen_tvContactName).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN));
        main.findViewById(R.id.room_details_edit).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_EDIT_SCREEN));
        ((EditText) main.findViewById(R.id.chat_room_edit_topic)).setText("plans");
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CHAT_ROOM_EDIT_SCREEN).getToolbar(), R.id.mi_edit_save);
        runUntil(() -> FarEnd.received().contains("Room " + room + " subject from bob@example.org: plans"));
    }

    static void openRoomsTab(AbstractActivity main) {
        openChatTab(main);
        TabLayout tabs = main.findViewById(R.id.conversation_list_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == ConversationListPresenter.ConversationTab.Rooms) tabs.getTabAt(i).select();
        }
    }

    /** The list's row that shows the text, or null. */
    static View row(RecyclerView list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(shown)) return list.getChildAt(i);
        return null;
    }

    /** The far end's rooms that the app made for "Team" (the far end keeps the other tests' rooms too). */
    private static List<String> created() {
        return FarEnd.rooms().stream().filter(r -> r.startsWith("team-")).collect(Collectors.toList());
    }
}
