package com.lanvino.voip.ui.main.contacts.tabscreen;

import static com.lanvino.voip.StartProgram.broadWorksServer;
import static com.lanvino.voip.StartProgram.frames;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.StartProgram.shownWithText;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.clickMenu;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.openTab;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.rows;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.calllog.master.CallLogListScreenTest;
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import java.lang.reflect.Field;
import java.util.Collections;

import localhost.XsiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The BroadWorks tab lists and searches the enterprise directory of the XSI server that the settings point at, and calls its numbers there;
 * the Call Log tab lists the server's call log. An entry's details add it to the phone's address book.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadworksTabTest {

    /** A licensed start with BroadWorks bought in the store (the test's own call) and the XSI server running. */
    public static AbstractActivity licensedBroadWorksStart(XsiServer[] server) throws Exception {
        server[0] = broadWorksServer(BriaGraph.INSTANCE.getSettings());
        Field skus = BillingCtrl.class.getDeclaredField("purchasedSkus");
        skus.setAccessible(true);
        skus.set(BriaGraph.INSTANCE.getBillingCtrl(), Collections.singleton(EBillingItem.BroadWorksFeature.getSku()));
        return licensedStart(RuntimeEnvironment.getApplication(), TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
    }

    /** Opens the Contacts tab's BroadWorks tab; returns its list. */
    private static RecyclerView openBroadWorksTab(AbstractActivity activity) {
        openTab(activity, EScreenSet.CONTACTS, EMainScreenList.CONTACT_ROOT_SCREEN);
        TabLayout tabs = activity.findViewById(R.id.contact_root_screen_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == Tab.BROADWORKS) tabs.getTabAt(i).select();
        }
        runUntil(() -> screen(activity, Tab.BROADWORKS) != null && screen(activity, Tab.BROADWORKS).getLayout() != null);
        return screen(activity, Tab.BROADWORKS).getLayout().findViewById(R.id.fast_scroller_recycler);
    }

    @Test
    public void theEnterpriseDirectoryIsListedAndSearched() throws Exception {
        XsiServer[] server = new XsiServer[1];
        AbstractActivity activity = licensedBroadWorksStart(server);
        RecyclerView list = openBroadWorksTab(activity);
        // the pager scrolls to the tab, and the list shows the whole directory, as the frames are drawn
        runUntil(() -> {
            frames(activity);
            return rows(list).size() == 2 && rows(list).get(0).contains("Erin Baker") && rows(list).get(1).contains("Frank Miller");
        });

        clickMenu(activity, EMainScreenList.CONTACT_ROOT_SCREEN, R.id.contact_root_menu_search);
        CustomSearchView search = activity.findViewById(R.id.search_view);
        search.setSearchString("Fra");
        runUntil(() -> rows(list).size() == 1 && rows(list).get(0).contains("Frank"));

        // the number in Frank's details is called from the user's BroadWorks phone
        list.getChildAt(0).performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_DISPLAY));
        runUntil(() -> shownWithText(activity.getWindow().getDecorView(), "5550202") != null);
        shownWithText(activity.getWindow().getDecorView(), "5550202").performClick();
        runUntil(() -> server[0].calls.contains("5550202"));

        // the Call Log tab is the BroadWorks call log: the server's placed call shows, outgoing
        activity.onBackPressed();
        openTab(activity, EScreenSet.HISTORY, EMainScreenList.BROADWORKS_CALL_LOG_LIST);
        // the user leaves the app and comes back, and the call log is loaded again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        RecyclerView calls = activity.findViewById(R.id.call_log_master_screen_recycler_view);
        runUntil(() -> { frames(activity); return CallLogListScreenTest.rows(calls).containsKey("5550202"); });
        assertEquals(android.R.drawable.sym_call_outgoing, (int) CallLogListScreenTest.rows(calls).get("5550202"));
    }

    @Test
    public void aDirectoryEntryIsAddedToThePhonesAddressBook() throws Exception {
        AbstractActivity activity = licensedBroadWorksStart(new XsiServer[1]);
        RecyclerView list = openBroadWorksTab(activity);
        runUntil(() -> {
            frames(activity);
            return rows(list).stream().anyMatch(row -> row.contains("Frank Miller"));
        });
        list.getChildAt(rows(list).size() - 1).performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_DISPLAY));
        runUntil(() -> shownWithText(activity.getWindow().getDecorView(), "5550202") != null);

        // the editor starts with the entry's name and number, and saves them to the address book
        clickMenu(activity, EMainScreenList.CONTACT_DISPLAY, R.id.miContactDetailsAddToNative);
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_EDIT));
        EditText lastName = activity.findViewById(R.id.contact_edit_p_last_name);
        runUntil(() -> lastName.getText().toString().equals("Miller"));
        assertEquals("Frank", ((EditText) activity.findViewById(R.id.contact_edit_p_name)).getText().toString());
        clickMenu(activity, EMainScreenList.CONTACT_EDIT, R.id.mi_edit_save);
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_ROOT_SCREEN));
        try (Cursor phones = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(phones.moveToFirst());
            assertEquals("5550202", phones.getString(0));
        }
    }
}
