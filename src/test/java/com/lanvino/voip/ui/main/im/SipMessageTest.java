/*
 * Checks that a SIP account with IM and SMS turned on sorts incoming SIP MESSAGEs into the chat
 * list's tabs by the type FarEnd sends with them. The far end sends one IM and one SMS. The first
 * tab must list only the IM and the second only the SMS. Opening the SMS conversation and sending
 * must produce a SIP message to the number, which FarEnd records in received() as an exact string.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.send;
import static com.lanvino.voip.ui.main.im.ChatTest.text;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** SIP MESSAGEs are told apart as IM or SMS by their type, and an SMS is answered by SMS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SipMessageTest {

    @Test
    public void sipMessagesComeAsImOrSmsByTheirTypeAndAnSmsIsAnsweredBySms() throws Exception {
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org", EAccountSetting.IsIMPresence, true, EAccountSetting.IsSMS, true));
        // Only the first send is retried through runUntil; the second is made once, after the
        // first has gone through.
        runUntil(() -> FarEnd.sendMessage("alice@example.org", "sip:carol@example.org", "an instant message", "IM"));
        FarEnd.sendMessage("alice@example.org", "sip:5551234@example.org", "a text message", "SMS");
        openChatTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list_recycler_view);
        // A child count of exactly one shows the SMS is not listed alongside the IM in the first
        // tab.
        runUntil(() -> list.getChildCount() == 1 && text(list).contains("an instant message"));

        TabLayout tabs = main.findViewById(R.id.conversation_list_tabs);
        // The SMS tab is taken by its position, index 1, here; SmsApiTest finds it by its tag
        // instead.
        tabs.getTabAt(1).select();
        runUntil(() -> list.getChildCount() == 1 && text(list).contains("a text message"));
        list.getChildAt(0).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONVERSATION));
        send(main, "an answer");
        runUntil(() -> FarEnd.received().contains("SIP message from alice@example.org to sip:5551234@example.org: an answer"));
    }
}
