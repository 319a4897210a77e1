/*
 * Runs the program to the LDAP tab through toLdapTab from LdapTabTest, passing the password to
 * use. It then reads the texts of the LDAP tab's screen through the ContactsTest helpers until
 * they include the connection error string.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen;

import static com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabTest.toLdapTab;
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

/** A wrong LDAP password gives the connection error on the LDAP tab (a class of its own: the program's graph outlives a test within a class). */
@RunWith(RobolectricTestRunner.class)
public class LdapTabWrongPasswordTest {

    @Test
    public void aWrongPasswordGivesTheConnectionError() throws Exception {
        // The string "wrong" is the only input that differs from a good login, so the error is
        // tied to the password.
        AbstractActivity activity = toLdapTab("wrong");
        // The condition is a lambda that reads the layout afresh each time it is checked, so an
        // error shown after the connection attempt still counts; the expected text comes from the
        // activity's own resources.
        runUntil(() -> texts(screen(activity, Tab.LDAP).getLayout()).contains(activity.getString(R.string.tLdapConnectionError)));
    }
}
