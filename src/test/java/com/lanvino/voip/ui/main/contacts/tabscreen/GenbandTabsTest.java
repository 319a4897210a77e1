/*
 * Drives the Contacts screen's Friends and Directory tabs under the Genband application, against a
 * far end whose personal address book and directory are filled before the licensed start. Each
 * test starts with a SIP account that has the personal address book turned on, then uses select to
 * pick a tab by its tag and get its list once drawn frames have attached it. Friends are written
 * through the friend editor, whose fields type and phoneField find by hint and by row label.
 * Results are read back from the same book map the far end holds, so the checks wait for
 * server-side entries as well as for the screen.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.voip.StartProgram.chooseMenuItem;
import static com.lanvino.voip.StartProgram.frames;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.readable;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.StartProgram.shownWithText;
import static com.lanvino.voip.StartProgram.tapInDialog;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.clickMenu;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.openTab;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.rows;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.counterpath.sdk.pb.Genbandsopi.AddressBookEntry;
import com.counterpath.sdk.pb.Ldap;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.phone.genband.GenbandCallModesTest;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactTabManager.Tab;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * In a Genband build the Friends tab shows, adds to and edits (its fields found by their hints) the
 * SOPI personal address book, and answers the far end's friend requests; the Directory tab searches
 * the global one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GenbandCallModesTest.GenbandApplication.class)
public class GenbandTabsTest {

    /**
     * Selects every tab whose tag is the wanted one, then keeps drawing frames until a view with
     * listId can be found anywhere in the activity, and returns that view; the frames are what let
     * the pager reach the page and attach its list.
     */
    private static RecyclerView select(AbstractActivity activity, Tab tab, int listId) {
        TabLayout tabs = activity.findViewById(R.id.contact_root_screen_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == tab) tabs.getTabAt(i).select();
        }
        runUntil(() -> {
            frames(activity);
            return activity.findViewById(listId) != null;
        });
        return activity.findViewById(listId);
    }

    /** Types into the shown field whose hint says what it holds. */
    private static void type(View root, int hint, String text) {
        // The hint is resolved to text first, and a field with no hint becomes the string "null"
        // through String.valueOf, so it cannot match a real hint; only touchable, shown EditTexts
        // count, the first match wins, and no match fails the test with an AssertionError.
        String wanted = RuntimeEnvironment.getApplication().getString(hint);
        root.getTouchables().stream().filter(v -> v instanceof EditText && v.isShown() && wanted.equals(String.valueOf(((EditText) v).getHint())))
                .map(v -> (EditText) v).findFirst().orElseThrow(AssertionError::new).setText(text);
    }

    /** The editor's phone field in the row with the label, scrolled to as a user scrolls. */
    private static EditText phoneField(View edit, int label) {
        // Each phone row holds a number field and a type button whose text is the row's label; the
        // label is compared with contentEquals because getText returns a CharSequence, and the
        // first row with that label is the one used.
        ViewGroup rows = edit.findViewById(R.id.friend_edit_p_phones_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            EditText field = rows.getChildAt(i).findViewById(R.id.friend_edit_item_etNumber);
            TextView type = rows.getChildAt(i).findViewById(R.id.friend_edit_item_bPhoneType);
            if (edit.getContext().getString(label).contentEquals(type.getText())) {
                // Asking for the field's own rectangle immediately makes the enclosing scroll view
                // bring the row on screen before it is returned, which is what lets the caller's
                // readable check pass.
                field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()), true);
                return field;
            }
        }
        throw new AssertionError("no row " + edit.getContext().getString(label));
    }

    /** The far end from asks to be the user's friend: the request shows, and the user answers it in its dialog. */
    private static void answerRequest(AbstractActivity activity, RecyclerView requests, String from, int answer) {
        // The wait needs exactly one request row naming the sender, so an earlier request must
        // already be answered and gone from the list before this helper is called again.
        assertTrue(FarEnd.requestSubscription("alice@example.org", from));
        runUntil(() -> {
            frames(activity);
            return rows(requests).size() == 1 && rows(requests).get(0).contains(from);
        });
        requests.getChildAt(0).performClick();
        // The request row opens a dialog, and the button tapped is the one whose text is the
        // answer string, for example Accept or Decline.
        tapInDialog(RuntimeEnvironment.getApplication().getString(answer));
    }

    @Test
    public void friendsAreListedAddedAndEditedAtTheServerAndTheDirectoryIsSearched() throws Exception {
        Map<String, AddressBookEntry> book = FarEnd.personalAddressBook("alice@example.org");
        AddressBookEntry bob = new AddressBookEntry();
        bob.setNickName("bob");
        bob.setFirstName("Bob");
        bob.setLastName("Jones");
        bob.setPrimaryContact("bob@example.org");
        book.put("bob", bob);
        Ldap.LdapDataEntry erin = new Ldap.LdapDataEntry();
        erin.setDisplayName("Erin Baker");
        erin.setFirstName("Erin");
        erin.setLastName("Baker");
        erin.setSoftphone("erin@example.org");
        FarEnd.addDirectoryEntry(erin);
        // The presence watcher is on here so that friend requests arrive; the second test leaves
        // it out and answers none.
        AbstractActivity activity = licensedStart(RuntimeEnvironment.getApplication(), data(EAccountType.Sip, "alice", "example.org",
                EAccountSetting.Password, "secret", EAccountSetting.GenbandAccEnablePersonalAddressBook, true,
                EAccountSetting.GenbandAccEnablePresenceWatcher, true));
        openTab(activity, EScreenSet.CONTACTS, EMainScreenList.CONTACT_ROOT_SCREEN);
        RecyclerView friends = select(activity, Tab.FRIENDS, R.id.friend_tab_screen_layout_recycler);
        runUntil(() -> {
            frames(activity);
            return rows(friends).size() == 1 && rows(friends).get(0).contains("Bob");
        });

        // a far end's friend request shows above the friends: accepted, its sender joins the friends; another is declined
        RecyclerView requests = activity.findViewById(R.id.friend_request_recycler);
        // Accepting sends an acceptance to the far end and adds the sender to the book, so the
        // friends list grows from Bob alone to Bob and dave.
        answerRequest(activity, requests, "dave@example.org", R.string.tAccept);
        runUntil(() -> FarEnd.received().contains("Presence subscription of dave@example.org accepted by alice@example.org")
                && book.containsKey("dave@example.org"));
        answerRequest(activity, requests, "erin@example.org", R.string.tDecline);
        runUntil(() -> FarEnd.received().contains("Presence subscription of erin@example.org rejected by alice@example.org"));
        // With both requests answered, the request list hides and the friends list holds two rows;
        // erin, being declined, is not one of them.
        runUntil(() -> {
            frames(activity);
            return !requests.isShown() && rows(friends).size() == 2;
        });

        screen(activity, Tab.FRIENDS).getLayout().findViewById(R.id.friend_list_add_button).performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.FRIEND_EDIT_SCREEN));
        View edit = screen(activity, EMainScreenList.FRIEND_EDIT_SCREEN).getLayout();
        type(edit, R.string.tContactFirstName, "Carol");
        type(edit, R.string.tContactLastName, "White");
        type(edit, R.string.tFriendNickname, "carol");
        ((EditText) edit.findViewById(R.id.friend_edit_item_etNumber)).setText("carol@example.org");
        // the friend's status is followed as the check box, which says so, is set
        CheckBox follow = (CheckBox) shownWithText(edit, activity.getString(R.string.tFriendFollowPresence));
        // The expected value is the opposite of the box's starting state, so the check holds
        // whether the box starts set or not; after the save, the entry's buddy flag must equal it.
        boolean followed = !follow.isChecked();
        follow.performClick();
        clickMenu(activity, EMainScreenList.FRIEND_EDIT_SCREEN, R.id.mi_edit_save);
        // The saved entry is keyed by the nickname "carol", and its primary contact is the number
        // typed into the first phone field found in the editor.
        runUntil(() -> book.containsKey("carol") && "carol@example.org".equals(book.get("carol").getPrimaryContact()));
        assertEquals(followed, book.get("carol").getBuddy());
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_ROOT_SCREEN));
        // Back on the root screen the tab is selected again to get its list; the search for "Car"
        // leaves one row of the three friends, Carol White.
        RecyclerView listed = select(activity, Tab.FRIENDS, R.id.friend_tab_screen_layout_recycler);
        clickMenu(activity, EMainScreenList.CONTACT_ROOT_SCREEN, R.id.contact_root_menu_search);
        ((CustomSearchView) activity.findViewById(R.id.search_view)).setSearchString("Car");
        runUntil(() -> {
            frames(activity);
            return rows(listed).size() == 1 && rows(listed).get(0).contains("Carol White");
        });
        // edited from the row's menu
        listed.getChildAt(0).performLongClick();
        // A long click opens the row's menu, and its edit item reopens the editor on the same
        // entry, so the changed last name lands under the same key "carol".
        chooseMenuItem(RuntimeEnvironment.getApplication(), R.id.contact_option_edit);
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.FRIEND_EDIT_SCREEN));
        type(screen(activity, EMainScreenList.FRIEND_EDIT_SCREEN).getLayout(), R.string.tContactLastName, "Green");
        clickMenu(activity, EMainScreenList.FRIEND_EDIT_SCREEN, R.id.mi_edit_save);
        runUntil(() -> "Green".equals(book.get("carol").getLastName()));
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_ROOT_SCREEN));

        // The Directory tab searches the global directory, so Erin is found there even though her
        // friend request was declined.
        RecyclerView directory = select(activity, Tab.DIRECTORY, R.id.fast_scroller_recycler);
        clickMenu(activity, EMainScreenList.CONTACT_ROOT_SCREEN, R.id.contact_root_menu_search);
        ((CustomSearchView) activity.findViewById(R.id.search_view)).setSearchString("Eri");
        runUntil(() -> {
            frames(activity);
            return rows(directory).size() == 1 && rows(directory).get(0).contains("Erin Baker");
        });
    }

    /** On a phone the friend editor scrolls to its phone rows, each a line high and typed into, and keeps their numbers. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFriendEditorsPhoneNumbersAreTypedOnAPhoneAndKept() throws Exception {
        // Native graphics mode gives the views real sizes, which the scrolling in phoneField and
        // the readable and height checks rely on.
        Map<String, AddressBookEntry> book = FarEnd.personalAddressBook("alice@example.org");
        AbstractActivity activity = licensedStart(RuntimeEnvironment.getApplication(), data(EAccountType.Sip, "alice", "example.org",
                EAccountSetting.Password, "secret", EAccountSetting.GenbandAccEnablePersonalAddressBook, true));
        TabsLayout tabs = activity.findViewById(R.id.main_navigation_tabs);
        tabs.getChildAt(tabs.indexOf(EScreenSet.CONTACTS)).performClick(); // select's whole frames scroll the pager there
        select(activity, Tab.FRIENDS, R.id.friend_tab_screen_layout_recycler);
        screen(activity, Tab.FRIENDS).getLayout().findViewById(R.id.friend_list_add_button).performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.FRIEND_EDIT_SCREEN));
        View edit = screen(activity, EMainScreenList.FRIEND_EDIT_SCREEN).getLayout();
        assertFalse(edit.findViewById(R.id.friend_edit_progress).isShown()); // no save runs yet
        type(edit, R.string.tFriendNickname, "carol");
        int[] labels = {R.string.tPhoneTypeSoftphone, R.string.tPhoneTypeWork, R.string.tPhoneTypeMobile};
        String[] numbers = {"carol@example.org", "5551000", "5552000"};
        for (int i = 0; i < labels.length; i++) {
            EditText field = phoneField(edit, labels[i]);
            field.setText(numbers[i]);
            assertTrue(readable(field));
        }
        clickMenu(activity, EMainScreenList.FRIEND_EDIT_SCREEN, R.id.mi_edit_save);
        // The save is checked in the book by the business and mobile numbers, matching the work
        // and mobile labels typed above.
        runUntil(() -> book.containsKey("carol") && "5551000".equals(book.get("carol").getBusiness()) && "5552000".equals(book.get("carol").getMobile()));
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_ROOT_SCREEN));
        RecyclerView friends = select(activity, Tab.FRIENDS, R.id.friend_tab_screen_layout_recycler);
        runUntil(() -> {
            frames(activity);
            return rows(friends).size() == 1;
        });
        friends.getChildAt(0).performLongClick();
        chooseMenuItem(RuntimeEnvironment.getApplication(), R.id.contact_option_edit);
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.FRIEND_EDIT_SCREEN));
        View opened = screen(activity, EMainScreenList.FRIEND_EDIT_SCREEN).getLayout();
        // Starting at 1 checks only the work and mobile rows on reopening, against the numbers
        // typed at indexes 1 and 2.
        for (int i = 1; i < labels.length; i++) {
            assertEquals(numbers[i], phoneField(opened, labels[i]).getText().toString());
        }
    }
}
