/*
 * Points the settings at an LDAP directory, starts the program, opens the Contacts screen's LDAP
 * tab and checks its list and search. toLdapTab writes the directory settings with the given
 * password before the licensed start, then selects the tab by its tag and waits until the tab's
 * screen has a layout. The test then narrows the list with the search view, checks the no-results
 * text, and clears the search to bring the whole directory back.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen;

import static com.lanvino.voip.StartProgram.ldapDirectory;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.clickMenu;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.openTab;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.rows;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.screen;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.texts;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The LDAP tab lists and searches the directory server that the settings point at. */
@RunWith(RobolectricTestRunner.class)
public class LdapTabTest {

    /**
     * The directory settings are written before licensedStart, so the program has them from its
     * start; the password is passed through to them unchanged.
     */
    static AbstractActivity toLdapTab(String password) throws Exception {
        ldapDirectory(BriaGraph.INSTANCE.getSettings(), password);
        AbstractActivity activity = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        openTab(activity, EScreenSet.CONTACTS, EMainScreenList.CONTACT_ROOT_SCREEN);
        TabLayout tabs = activity.findViewById(R.id.contact_root_screen_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == Tab.LDAP) tabs.getTabAt(i).select();
        }
        runUntil(() -> screen(activity, Tab.LDAP) != null && screen(activity, Tab.LDAP).getLayout() != null);
        return activity;
    }

    @Test
    public void theDirectoryIsListedAndSearched() throws Exception {
        AbstractActivity activity = toLdapTab("secret");
        RecyclerView list = screen(activity, Tab.LDAP).getLayout().findViewById(R.id.fast_scroller_recycler);
        // The directory holds two entries, so the unfiltered list shows two rows.
        runUntil(() -> rows(list).size() == 2);

        clickMenu(activity, EMainScreenList.CONTACT_ROOT_SCREEN, R.id.contact_root_menu_search);
        CustomSearchView search = activity.findViewById(R.id.search_view);
        search.setSearchString("Dav");
        // "Dav" narrows the two rows to one, Dave's.
        runUntil(() -> rows(list).size() == 1 && rows(list).get(0).contains("Dave"));

        // no one matches: the tab says so
        search.setSearchString("Zed");
        // The check looks for the no-results string among all texts in the tab's layout rather
        // than counting rows.
        runUntil(() -> texts(screen(activity, Tab.LDAP).getLayout()).contains(activity.getString(R.string.tNoResults)));

        // its X clears the search: the whole directory shows again
        search.getChildAt(1).performClick();
        // The wait needs the list shown again as well as two rows, so it does not pass on a list
        // that is still hidden behind the no-results state.
        runUntil(() -> list.isShown() && rows(list).size() == 2);
    }
}
