package com.lanvino.voip.ui.main.contacts.tabscreen;

import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.StartProgram.shownWithText;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.openTab;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.screen;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.texts;

import android.view.View;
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
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Buddies tab: a buddy request (counted on the Contacts tab until answered) accepted there puts the buddy in the list under its vCard's company, and the buddy shows its vCard. */
@RunWith(RobolectricTestRunner.class)
public class BuddyTabTest {

    @Test
    public void anAcceptedBuddyRequestListsTheBuddyWithItsVCard() throws Exception {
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
                && screen(main, Tab.BUDDIES).getLayout().findViewById(R.id.buddy_requests_button_accept_all).isShown());
        screen(main, Tab.BUDDIES).getLayout().findViewById(R.id.buddy_requests_button_accept_all).performClick();

        runUntil(() -> shownWithText(contactsTab, "1") == null);

        RecyclerView list = screen(main, Tab.BUDDIES).getLayout().findViewById(R.id.buddy_tab_screen_layout_recycler);
        // the buddies are grouped by the company of their vCards
        runUntil(() -> row(list, "Acme (1)") != null);
        row(list, "Acme (1)").performClick();
        runUntil(() -> row(list, "dave") != null);
        row(list, "dave").performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.XMPP_BUDDY_DISPLAY)
                && "Acme".equals(((TextView) main.findViewById(R.id.view_vcard_tvContactCompany)).getText().toString()));
    }

    private static View row(RecyclerView list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(shown)) return list.getChildAt(i);
        return null;
    }
}
