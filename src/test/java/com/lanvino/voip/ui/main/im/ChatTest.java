package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.StartProgram.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Messaging from the start: a far-end message shows in the Chat list with a notification and the
 * Chat tab's unread count, opens, and the reply reaches the far end; typing shows both ways; an empty message is not sent;
 * the chat's menu has no Room details, and its Add as buddy takes the chat's address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    @Test
    public void anXmppMessageShowsWithANotificationOpensAndTheReplyReachesTheFarEnd() throws Exception {
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"));
        runUntil(() -> FarEnd.sendMessage("bob@example.org", "carol@example.org", "hello bob"));
        // the Chat tab counts the unread conversation until it is read
        TabsLayout tabs = main.findViewById(R.id.main_navigation_tabs);
        View chatTab = tabs.getChildAt(tabs.indexOf(EScreenSet.CHAT));
        runUntil(() -> StartProgram.shownWithText(chatTab, "1") != null);
        openChatTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list_recycler_view);
        runUntil(() -> list.getChildCount() == 1 && text(list.getChildAt(0)).contains("hello bob"));
        assertTrue(text(list.getChildAt(0)).contains("carol@example.org"));
        runUntil(() -> notificationTexts().contains("hello bob"));

        list.getChildAt(0).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONVERSATION));
        RecyclerView messages = main.findViewById(R.id.conversation_screen_recycler_view);
        runUntil(() -> text(messages).contains("hello bob"));
        // typing shows both ways
        FarEnd.typing("bob@example.org", "carol@example.org", true);
        View typing = main.findViewById(R.id.conversation_screen_llTypingContainer);
        runUntil(() -> typing.getVisibility() == View.VISIBLE);
        // read: the notification goes
        runUntil(() -> !notificationTexts().contains("hello bob") && StartProgram.shownWithText(chatTab, "1") == null);

        send(main, "   ");
        send(main, "hi carol");
        runUntil(() -> FarEnd.received().contains("XMPP message from bob@example.org to carol@example.org: hi carol"));
        assertTrue(FarEnd.received().contains("XMPP typing from bob@example.org to carol@example.org: true"));
        assertEquals("the blank message is not sent", 1, FarEnd.received().stream().filter(l -> l.startsWith("XMPP message")).count());
        runUntil(() -> text(messages).contains("hi carol"));
        StartProgram.screenshot(main, "conversation");

        // a one-to-one chat's menu has no Room details; Add as buddy takes the chat's address, a second chat's its own
        runUntil(() -> !main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar().getMenu()
                .findItem(R.id.mi_chat_room_configuration).isVisible());
        assertEquals("carol@example.org", addAsBuddy(main));
        FarEnd.sendMessage("bob@example.org", "dave@example.org", "hi from dave");
        // Back: from Add buddy to the chat, and on to the Chat list
        main.onBackPressed();
        main.onBackPressed();
        runUntil(() -> main.findViewById(R.id.conversation_list_recycler_view) != null
                && ChatRoomTest.row(main.findViewById(R.id.conversation_list_recycler_view), "hi from dave") != null);
        ChatRoomTest.row(main.findViewById(R.id.conversation_list_recycler_view), "hi from dave").performClick();
        assertEquals("dave@example.org", addAsBuddy(main));
    }

    /** Taps the conversation's Add as buddy: the address that Add buddy shows. */
    private static String addAsBuddy(AbstractActivity main) {
        runUntil(() -> { StartProgram.frames(main); return shownScreens(main).contains(EMainScreenList.CONVERSATION); });
        tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CONVERSATION).getToolbar(), R.id.mi_chat_add_buddy);
        // the Contacts tab comes up with it as the pager scrolls to it
        runUntil(() -> { StartProgram.frames(main); return shownScreens(main).contains(EMainScreenList.XMPP_BUDDY_ADD); });
        return ((TextView) main.findViewById(R.id.add_xmpp_buddy_username_field)).getText().toString();
    }

    /** Clicks the Chat tab and lets the pager scroll to it. */
    public static void openChatTab(AbstractActivity main) {
        TabsLayout tabs = main.findViewById(R.id.main_navigation_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabs().get(i).getExternalObj() == EScreenSet.CHAT) tabs.getChildAt(i).performClick();
        }
        StartProgram.frames(main);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONVERSATION_LIST));
    }

    /** Opens the Chat tab and its one conversation; the conversation's message list. */
    static RecyclerView openTheConversation(AbstractActivity main) {
        openChatTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list_recycler_view);
        runUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONVERSATION));
        return main.findViewById(R.id.conversation_screen_recycler_view);
    }

    /** Types the text into the conversation's compose field and clicks send. */
    public static void send(AbstractActivity main, String text) {
        View send = main.findViewById(R.id.send_message);
        ViewGroup row = (ViewGroup) send.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof MultiAutoCompleteTextView) ((TextView) row.getChildAt(i)).setText(text);
        }
        send.performClick();
    }

    /** The texts of the views under the view, one after the other. */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
    }
}
