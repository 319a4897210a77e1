/*
 * Exercises a chat room bookmark held on the far end. The bookmark for erin is created with level
 * 1 before the program starts. The room is then opened from the Rooms tab, and its details show
 * that level as Mentions. Mute is chosen on the notification settings page and saved, and the test
 * waits for the far end's bookmark for the room to read 2.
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

/** Bookmarked rooms are joined at start and their notification level is kept on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomBookmarkTest {

    @Test
    public void bookmarkedRoomsAreJoinedAtStartAndTheirNotificationLevelIsKeptOnTheServer() throws Exception {
        String room = "board@conference.example.org";
        // The bookmark must exist before licensedStart, since the test checks joining at start and
        // not a join made later from the UI.
        FarEnd.bookmarkRoom("erin@example.org", room, 1);
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "erin", "example.org"));
        // The later invitation test expects sayInRoom to return false once the user has left. A
        // true result here is the sign that the start-up join of the bookmarked room has gone
        // through.
        runUntil(() -> FarEnd.sayInRoom(room, "dave@example.org", "morning"));
        openRoomsTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list_recycler_view);
        // row only walks the RecyclerView's attached children, so frames(main) is called before
        // every look at the list.
        runUntil(() -> { StartProgram.frames(main); return row(list, "board") != null; });
        // The row is looked up again rather than kept from the lambda, which returns only a
        // boolean.
        row(list, "board").performClick();
        runUntil(() -> { StartProgram.frames(main);
            return text(main.findViewById(R.id.conversation_screen_recycler_view)).contains("morning"); });

        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar(), R.id.mi_chat_room_configuration);
        // The expected value is the Mentions string followed by a newline, the form text gives it
        // here. This is how the level-1 bookmark should read.
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN)
                && text(main.findViewById(R.id.room_details_notifications_value)).equals(main.getString(R.string.tMentions) + "\n"));
        main.findViewById(R.id.room_details_notifications_overlay).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CHAT_ROOM_NOTIFICATION_SETTINGS_SCREEN));
        // Picking Mute changes nothing on the server by itself; the level is sent only by the save
        // item tapped next.
        main.findViewById(R.id.chat_room_notification_settings_mute).performClick();
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CHAT_ROOM_NOTIFICATION_SETTINGS_SCREEN).getToolbar(), R.id.mi_edit_save);
        // Integer.valueOf(2).equals(...) tolerates a map with no entry for the room. get then
        // returns null and the check is simply false instead of failing on unboxing.
        runUntil(() -> Integer.valueOf(2).equals(FarEnd.roomBookmarks("erin@example.org").get(room)));
    }
}
