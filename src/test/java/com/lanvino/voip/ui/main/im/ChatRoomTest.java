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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.contacts.ContactTabManager;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Chat rooms from the Chat list: a room of the server's list is joined, and opened again names its
 * owner and a buddy invited in its one participants row, and is the user's to leave, not to delete;
 * a room is created (its creator's to delete), a member's message shows, the user's message and
 * file reach the room; its details page and the pickers of buddies (from the Chat list's "+" and
 * the room's Add members) read whole. Each test of rooms has a class, and so a program, of its own:
 * the program's graph outlives a test within one class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomTest {

    @Test
    public void aRoomCreatedFromTheChatListCarriesMessagesBothWays() throws Exception {
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"));
        // a buddy of the user's, accepted from the Buddies tab, whom the owner adds to a room later
        acceptBuddy(main, "erin");
        // the Chat list's "+" picks buddies: the picker's title and filter read whole
        openChatTab(main);
        main.findViewById(R.id.conversation_list_fab).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.BUDDY_PICKER));
        assertReadable(SettingsSteps.dialog(), R.string.tAddParticipant, R.string.tDisplayAllBuddies);
        SettingsSteps.latestDialog().onBackPressed();
        // a room of the server's list is ticked and joined: its members reach the user
        String ops = "ops@conference.example.org";
        FarEnd.sayInRoom(ops, "dan@example.org", "anyone?");
        FarEnd.sayInRoom(ops, "frank@example.org", "here");
        openRoomsTab(main);
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION_LIST).getToolbar(), R.id.conversation_list_new);
        chooseMenuItem(RuntimeEnvironment.getApplication(), R.string.tJoinRooms);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.JOIN_ROOM));
        RecyclerView serverRooms = main.getNewScreenManager().getScreen(EMainScreenList.JOIN_ROOM).getLayout()
                .findViewById(R.id.join_room_screen_recycler_view);
        runUntil(() -> row(serverRooms, "ops") != null);
        row(serverRooms, "ops").performClick();
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.JOIN_ROOM).getToolbar(), R.id.join_room_mi_add);
        runUntil(() -> FarEnd.sayInRoom(ops, "dan@example.org", "welcome bob"));
        runUntil(() -> { StartProgram.frames(main);
            return text(main.findViewById(R.id.conversation_screen_recycler_view)).contains("welcome bob"); });
        // opened again, it names its owner dan in its one participants row, and a buddy invited from its details too;
        // the user, who only joined it, may leave it (not delete it), and its details tell when the user joined
        main.onBackPressed();
        openParticipants(main, "ops", "dan");
        Toolbar opsBar = main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar();
        runUntil(() -> opsBar.getMenu().findItem(R.id.mi_chat_leave_room) != null);
        assertNull(opsBar.getMenu().findItem(R.id.mi_chat_delete_room));
        tapMenuItem(opsBar, R.id.mi_chat_room_configuration);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN));
        assertTrue(detailsTell(main, R.string.tChatRoomJoinedInfo));
        // its edit page locks the room's name for a member, the topic stays the member's to set; left as it was, back leaves it
        main.findViewById(R.id.room_details_edit).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_EDIT_SCREEN));
        assertFalse(main.findViewById(R.id.chat_room_edit_name).isEnabled());
        assertTrue(main.findViewById(R.id.chat_room_edit_topic).isEnabled());
        main.onBackPressed();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN));
        main.findViewById(R.id.room_details_add_members_overlay).performClick();
        RecyclerView invited = SettingsSteps.dialog().findViewById(R.id.chat_room_members_picker_screen_recycler);
        runUntil(() -> row(invited, "erin") != null);
        row(invited, "erin").performClick();
        tapMenuItem(((ScreenHolderDialog) SettingsSteps.latestDialog()).getScreen().getToolbar(), R.id.picker_screen_menu_item_done);
        runUntil(() -> FarEnd.received().contains("Invitation to " + ops + " for erin@example.org"));
        main.onBackPressed();
        main.onBackPressed();
        openParticipants(main, "ops", "erin");
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar(), R.id.mi_chat_leave_room);
        runUntil(() -> FarEnd.received().contains("Room " + ops + " left by bob@example.org"));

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

        // its owner may delete it, and edits the topic from the room's details (which tell when it was created),
        // which the room's title opens (as its menu's Room details)
        View conversation = main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getLayout();
        Toolbar teamBar = main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar();
        runUntil(() -> conversation.findViewById(R.id.conversation_screen_tvContactName).hasOnClickListeners()
                && teamBar.getMenu().findItem(R.id.mi_chat_room_configuration).isVisible()
                && teamBar.getMenu().findItem(R.id.mi_chat_delete_room) != null);
        conversation.findViewById(R.id.conversation_screen_tvContactName).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN));
        assertTrue(detailsTell(main, R.string.tChatRoomCreatedInfo));
        main.findViewById(R.id.room_details_edit).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_EDIT_SCREEN));
        ((EditText) main.findViewById(R.id.chat_room_edit_topic)).setText("plans");
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CHAT_ROOM_EDIT_SCREEN).getToolbar(), R.id.mi_edit_save);
        runUntil(() -> FarEnd.received().contains("Room " + room + " subject from bob@example.org: plans"));

        // the details page has its title and up arrow; its rows' overlays let their words show
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN));
        Toolbar bar = main.getNewScreenManager().getScreen(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN).getToolbar();
        assertTrue(bar.getNavigationIcon() != null);
        assertReadable(bar, R.string.tRoomSettings);
        View overlay = main.findViewById(R.id.room_details_add_members_overlay);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(Arrays.stream(pixels).allMatch(p -> Color.alpha(p) == 0));
        // Add members: the picker's title and filter read whole; a buddy picked keeps his row's height
        overlay.performClick();
        View picker = SettingsSteps.dialog();
        assertReadable(picker, R.string.tAddMembers, R.string.tDisplayAllBuddies);
        RecyclerView buddies = picker.findViewById(R.id.chat_room_members_picker_screen_recycler);
        runUntil(() -> row(buddies, "erin") != null);
        int height = row(buddies, "erin").getHeight();
        row(buddies, "erin").performClick();
        Drawable.ConstantState none = main.getDrawable(R.drawable.default_avatar).getConstantState();
        runUntil(() -> { Drawable shown = ((ImageView) row(buddies, "erin").findViewById(R.id.buddy_picker_item_avatar)).getDrawable();
            return shown != null && shown.getConstantState() != none; });
        SettingsSteps.settle(buddies);
        assertEquals(height, row(buddies, "erin").getHeight());
    }

    private static void assertReadable(View root, int... texts) {
        for (int shown : texts) assertTrue(StartProgram.readable(SettingsSteps.findText(root, root.getContext().getString(shown))));
    }

    /** Opens the room from the Rooms tab: its one participants row (Show, no Hide) reads whole, naming the people. */
    private static void openParticipants(AbstractActivity main, String room, String... people) throws Exception {
        openRoomsTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list_recycler_view);
        runUntil(() -> { StartProgram.frames(main); return row(list, room) != null; });
        row(list, room).performClick();
        TextView names = main.findViewById(R.id.conversation_screen_participants_panel_condensed_participants_text);
        runUntil(() -> { StartProgram.frames(main); return Arrays.stream(people).allMatch(names.getText().toString()::contains); });
        StartProgram.screenshot(main, "ChatRoomTest-" + room + "-" + people[0]);
        assertTrue(StartProgram.readable(names));
        assertTrue(StartProgram.readable(main.findViewById(R.id.conversation_screen_participants_panel_condensed_participants_button_show)));
        assertFalse(main.findViewById(R.id.conversation_screen_participants_panel_expanded_participants_hide_button).isShown());
    }

    /** Whether the room's details page, once it tells, tells so (Created ... by, an owner's; Joined ..., a member's). */
    private static boolean detailsTell(AbstractActivity main, int info) {
        TextView since = main.findViewById(R.id.room_details_room_creation_info);
        runUntil(() -> since.getText().length() > 0);
        return since.getText().toString().startsWith(main.getString(info).split("%")[0]);
    }

    static void openRoomsTab(AbstractActivity main) {
        openChatTab(main);
        TabLayout tabs = main.findViewById(R.id.conversation_list_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == ConversationListPresenter.ConversationTab.Rooms) tabs.getTabAt(i).select();
        }
    }

    /** The list's row that shows the text, or null. */
    /** name@example.org asks bob for his presence; bob accepts from the Buddies tab. */
    static void acceptBuddy(AbstractActivity main, String name) {
        runUntil(() -> FarEnd.requestSubscription("bob@example.org", name + "@example.org"));
        TabsLayout mainTabs = main.findViewById(R.id.main_navigation_tabs);
        mainTabs.getChildAt(mainTabs.indexOf(EScreenSet.CONTACTS)).performClick();
        runUntil(() -> { StartProgram.frames(main); return shownScreens(main).contains(EMainScreenList.CONTACT_ROOT_SCREEN); });
        TabLayout contactTabs = main.findViewById(R.id.contact_root_screen_tabs);
        for (int i = 0; i < contactTabs.getTabCount(); i++) {
            if (contactTabs.getTabAt(i).getTag() == ContactTabManager.Tab.BUDDIES) contactTabs.getTabAt(i).select();
        }
        runUntil(() -> { StartProgram.frames(main); return row(main.findViewById(R.id.buddy_request_recycler), name) != null; });
        row(main.findViewById(R.id.buddy_request_recycler), name).performClick();
        StartProgram.tapInDialog(main.getString(R.string.tAccept));
        runUntil(() -> FarEnd.received().contains("Subscription of " + name + "@example.org accepted by bob@example.org"));
    }

    static View row(RecyclerView list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(shown)) return list.getChildAt(i);
        return null;
    }

    /** The far end's rooms that the app made for "Team" (the far end keeps the other tests' rooms too). */
    private static List<String> created() {
        return FarEnd.rooms().stream().filter(r -> r.startsWith("team-")).collect(Collectors.toList());
    }
}
