package com.lanvino.voip.ui.main.contacts.tabscreen;

import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.tapMenuItem;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.StartProgram.shownWithText;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.openTab;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.screen;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.counterpath.sdk.pb.Xmppvcard;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab;
import com.lanvino.voip.ui.main.im.ChatTest;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Buddies tab: buddy requests (counted on the Contacts tab until answered) accepted there put
 * the buddies in the list under their vCards' company, and a buddy shows its vCard; a buddy added
 * there is saved, and asked again from its page when refused; the Chat list's "+" starts a chat with a buddy.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyTabTest {

    @Test
    public void acceptedBuddiesAreListedWithTheirVCardsAddedAndChattedWith() throws Exception {
        Xmppvcard.XmppVCardDetail card = new Xmppvcard.XmppVCardDetail();
        card.setJid("dave@example.org");
        card.getOrganization().getUnitsList().add("Acme");
        FarEnd.putVCard("dave@example.org", card);
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Xmpp, "bob", "example.org"));
        runUntil(() -> FarEnd.requestSubscription("bob@example.org", "dave@example.org"));
        // the Contacts tab counts the request until it is answered
        TabsLayout mainTabs = main.findViewById(R.id.main_navigation_tabs);
        View contactsTab = mainTabs.getChildAt(mainTabs.indexOf(EScreenSet.CONTACTS));
        runUntil(() -> shownWithText(contactsTab, "1") != null);

        openTab(main, EScreenSet.CONTACTS, EMainScreenList.CONTACT_ROOT_SCREEN);
        TabLayout tabs = main.findViewById(R.id.contact_root_screen_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == Tab.BUDDIES) tabs.getTabAt(i).select();
        }
        runUntil(() -> screen(main, Tab.BUDDIES) != null && screen(main, Tab.BUDDIES).getLayout() != null
                && screen(main, Tab.BUDDIES).getLayout().findViewById(R.id.buddy_request_recycler).isShown());
        // one request shows alone; a second one brings the buttons that answer them all
        TextView acceptAll = screen(main, Tab.BUDDIES).getLayout().findViewById(R.id.buddy_requests_button_accept_all);
        assertFalse(acceptAll.isShown());
        FarEnd.requestSubscription("bob@example.org", "erin@example.org");
        runUntil(() -> acceptAll.isShown());
        assertEquals("Accept all", acceptAll.getText().toString());
        assertEquals("Decline all", ((TextView) screen(main, Tab.BUDDIES).getLayout()
                .findViewById(R.id.buddy_requests_button_decline_all)).getText().toString());
        acceptAll.performClick();
        runUntil(() -> FarEnd.received().contains("Subscription of erin@example.org accepted by bob@example.org"));

        runUntil(() -> shownWithText(contactsTab, "1") == null);

        RecyclerView list = screen(main, Tab.BUDDIES).getLayout().findViewById(R.id.buddy_tab_screen_layout_recycler);
        // the buddies are grouped by the company of their vCards
        runUntil(() -> row(list, "Acme (1)") != null);
        row(list, "Acme (1)").performClick();
        runUntil(() -> row(list, "dave") != null);
        row(list, "dave").performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.XMPP_BUDDY_DISPLAY)
                && "Acme".equals(((TextView) main.findViewById(R.id.view_vcard_tvContactCompany)).getText().toString()));

        // a buddy added with the add button is saved: the far end gets the subscription, refuses it
        // at first, and the buddy's page asks again
        FarEnd.answerSubscriptionsWith(FarEnd.SubscriptionAnswer.REFUSE);
        main.onBackPressed();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONTACT_ROOT_SCREEN));
        screen(main, Tab.BUDDIES).getLayout().findViewById(R.id.buddy_list_add_button).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.XMPP_BUDDY_ADD));
        assertFalse(main.findViewById(R.id.add_xmpp_buddy_progress).isShown());
        ((EditText) main.findViewById(R.id.add_xmpp_buddy_username_field)).setText("frank@example.org");
        tapMenuItem(screen(main, EMainScreenList.XMPP_BUDDY_ADD).getToolbar(), R.id.mi_edit_save);
        runUntil(() -> FarEnd.received().contains("Presence subscription from bob@example.org to frank@example.org")
                && shownScreens(main).contains(EMainScreenList.XMPP_BUDDY_DISPLAY));
        View askAgain = main.findViewById(R.id.view_vcard_screen_re_request_presence_authorization);
        runUntil(() -> askAgain.isShown() && askAgain.getHeight() > 0);
        FarEnd.answerSubscriptionsWith(FarEnd.SubscriptionAnswer.ACCEPT);
        askAgain.performClick();
        runUntil(() -> FarEnd.received().stream().filter("Presence subscription from bob@example.org to frank@example.org"::equals).count() == 2
                && !askAgain.isShown());

        // the Chat list's "+" picks a buddy, and a chat with it starts
        ChatTest.openChatTab(main);
        main.findViewById(R.id.conversation_list_fab).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.BUDDY_PICKER));
        RecyclerView buddies = screen(main, EMainScreenList.BUDDY_PICKER).getLayout().findViewById(R.id.buddy_picker_screen_recycler);
        runUntil(() -> row(buddies, "erin") != null);
        row(buddies, "erin").performClick();
        tapMenuItem(screen(main, EMainScreenList.BUDDY_PICKER).getToolbar(), R.id.picker_screen_menu_item_done);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONVERSATION));
        ChatTest.send(main, "hi erin");
        runUntil(() -> FarEnd.received().contains("XMPP message from bob@example.org to erin@example.org: hi erin"));

        // the added buddy's page, still open in the Contacts tab, starts a chat with its button
        openTab(main, EScreenSet.CONTACTS, EMainScreenList.XMPP_BUDDY_DISPLAY);
        shownWithText(screen(main, EMainScreenList.XMPP_BUDDY_DISPLAY).getLayout(), main.getString(R.string.tSendInstantMessage)).performClick();
        // the Chat tab comes up with the conversation as the pager scrolls to it
        runUntil(() -> {
            StartProgram.frames(main);
            return shownScreens(main).contains(EMainScreenList.CONVERSATION);
        });
        ChatTest.send(main, "hi frank");
        runUntil(() -> FarEnd.received().contains("XMPP message from bob@example.org to frank@example.org: hi frank"));

        // the chat's title opens the buddy's page (the program starts its main activity for it)
        screen(main, EMainScreenList.CONVERSATION).getLayout().findViewById(R.id.conversation_screen_tvContactName).performClick();
        AbstractActivity page = StartProgram.startNext(RuntimeEnvironment.getApplication());
        runUntil(() -> shownScreens(page).contains(EMainScreenList.XMPP_BUDDY_DISPLAY)
                && texts(screen(page, EMainScreenList.XMPP_BUDDY_DISPLAY).getLayout()).contains("frank@example.org"));
    }

    private static View row(RecyclerView list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(shown)) return list.getChildAt(i);
        return null;
    }
}
