/*
 * Holds test helpers and one end-to-end contacts test. Tabs are opened by clicking the main
 * navigation tab and drawing frames until the wanted screen is shown. Rows are read back as the
 * space-joined texts of each row's text views. Address book entries are seeded through Android's
 * contacts provider. The test adds a contact in the editor and checks that it is listed beside a
 * seeded one, makes it a favourite in the picker, shows and edits it, finds it by T9 digits on the
 * dialer, calls its number and deletes it. Last, it seeds fourteen more contacts to check that the
 * add button still works over a list that scrolls. Every wait uses runUntil because screens and
 * list contents change asynchronously.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.voip.StartProgram.tapMenuItem;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The phone book from the start: a contact added in the app is listed (beside the one the phone
 * had), shown, edited, made a favourite, found by T9, called and deleted; a long list keeps the add button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // room for the dialer's matches above its keypad
public class ContactsTest {

    /**
     * Clicks the tab for the screen set and polls until the requested screen is among those shown,
     * so callers are on that screen before they touch its views.
     */
    public static void openTab(AbstractActivity activity, EScreenSet set, IScreenEnum screen) {
        TabsLayout tabs = activity.findViewById(R.id.main_navigation_tabs);
        tabs.getChildAt(tabs.indexOf(set)).performClick();
        // the pager scrolls to the tab as frames are drawn
        runUntil(() -> {
            // Drawing the whole decor view into a throwaway 1x1 bitmap gives each poll a frame,
            // which the pager needs in order to reach the tab.
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            return shownScreens(activity).contains(screen);
        });
    }

    /**
     * Fetches the screen instance from the activity's screen manager; clickMenu uses it to reach
     * that screen's toolbar.
     */
    public static AbstractScreen<?> screen(AbstractActivity activity, IScreenEnum which) {
        return activity.getNewScreenManager().getScreen(which);
    }

    public static void clickMenu(AbstractActivity activity, IScreenEnum which, int itemId) {
        tapMenuItem(screen(activity, which).getToolbar(), itemId);
    }

    /** The texts of the list's rows as shown. */
    public static List<String> rows(RecyclerView list) {
        // Only children currently laid out are read, so rows scrolled out of the list are not
        // included and callers compare against the visible rows.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(texts(list.getChildAt(i)));
        return texts;
    }

    /**
     * Flattens a view tree into text, depth first. A TextView gives its text, a ViewGroup joins
     * its children's non-empty texts with single spaces, and any other view gives an empty string.
     * For example, a row with views holding "Bob Baker" and "5551234" yields "Bob Baker 5551234".
     */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are skipped so that blank views add no stray spaces, and the
                // separator is added only once the builder already holds something.
                if (!t.isEmpty()) b.append(b.length() > 0 ? " " : "").append(t);
            }
        }
        return b.toString();
    }

    /** A contact already in the phone's address book, with its phone numbers, as Android's contacts provider holds it. */
    public static void phoneBookContact(String given, String family, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting an empty raw contact yields the id that ties the name row and the phone rows
        // below to one contact.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        // MIMETYPE marks the kind of data row, and the provider reads the given-name and
        // family-name columns according to it.
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        // Each number becomes its own phone data row of type mobile; with no numbers, only the
        // name row is stored.
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        }
    }

    /**
     * Returns the first dialog that is still showing and holds a phone number action list, or null
     * while none does, so callers can poll it; dismissed dialogs are dropped by the isShowing
     * filter.
     */
    static RecyclerView actionList() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .map(d -> (RecyclerView) d.findViewById(R.id.phone_number_action_list))
                .filter(v -> v != null).findFirst().orElse(null);
    }

    @Test
    public void aContactAddedInTheAppIsListedShownEditedMadeAFavouriteAndFoundByT9() throws Exception {
        AbstractActivity activity = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        // Alice Adams is written straight into the provider, so the list must show contacts from
        // the phone's book as well as ones added in the app.
        phoneBookContact("Alice", "Adams");
        openTab(activity, EScreenSet.CONTACTS, EMainScreenList.CONTACT_ROOT_SCREEN);

        activity.findViewById(R.id.contact_tab_screen_add_button).performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_EDIT));
        // each empty name field says what it holds
        for (int field : new int[] {R.id.contact_edit_p_name, R.id.contact_edit_p_last_name, R.id.contact_edit_p_company,
                R.id.contact_edit_p_prefix_name, R.id.contact_edit_p_suffix_name, R.id.contact_edit_middle_name}) {
            assertTrue(((EditText) activity.findViewById(field)).getHint().length() > 0);
        }
        ((EditText) activity.findViewById(R.id.contact_edit_p_name)).setText("Bob");
        ((EditText) activity.findViewById(R.id.contact_edit_p_last_name)).setText("Builder");
        ((EditText) activity.findViewById(R.id.contacts_edit_item_etNumber)).setText("5551234");
        // a second number's row and an email address's row are added by their buttons (an empty row is not kept)
        View editor = screen(activity, EMainScreenList.CONTACT_EDIT).getLayout();
        // The add-number button is found by its shown text, so the string resource must match the
        // button's label; the container then holds two phone rows.
        StartProgram.shownWithText(editor, activity.getString(R.string.tAddPhoneNumber)).performClick();
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.contact_edit_p_phones_container)).getChildCount());
        StartProgram.shownWithText(editor, activity.getString(R.string.tAddEmailAddress)).performClick();
        ((EditText) activity.findViewById(R.id.contact_email_edit_item_email)).setText("bob@example.org");
        clickMenu(activity, EMainScreenList.CONTACT_EDIT, R.id.mi_edit_save);
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_ROOT_SCREEN));
        RecyclerView list = activity.findViewById(R.id.contact_tab_screen_recycler);
        // every contact shows: a row does not fill the list
        runUntil(() -> rows(list).equals(List.of("Alice Adams", "Bob Builder")));

        // made a favourite in the picker that the contacts menu opens
        clickMenu(activity, EMainScreenList.CONTACT_ROOT_SCREEN, R.id.contact_root_menu_add_favorites);
        // The latest dialog is taken as the picker right after the menu tap, and the cast requires
        // that no other dialog has opened since.
        ScreenHolderDialog picker = (ScreenHolderDialog) ShadowDialog.getLatestDialog();
        RecyclerView choices = picker.findViewById(R.id.favorite_picker_screen_recycler);
        runUntil(() -> rows(choices).equals(List.of("Alice Adams", "Bob Builder")));
        // Child 1 is Bob Builder, since the rows were just checked to be Alice Adams then Bob
        // Builder.
        choices.getChildAt(1).performClick();
        tapMenuItem(picker.getScreen().getToolbar(), R.id.picker_screen_menu_item_done);
        runUntil(() -> !picker.isShowing());
        // Reading the favourites from the favourites API checks what was stored, not only what the
        // picker showed; index 0 is Bob Builder because he is the only one picked.
        List<FavoriteDataItem> favorites = BriaGraph.INSTANCE.getFavoritesApi().getAllFavoritesByCurrentOwner();
        assertEquals("Bob Builder", favorites.get(0).getName());

        // Row 1 of the contact list is again Bob Builder, by the same order.
        list.getChildAt(1).performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_DISPLAY));
        TextView name = activity.findViewById(R.id.contact_display_screen_name);
        runUntil(() -> name.getText().toString().equals("Bob Builder"));
        runUntil(() -> texts(activity.findViewById(R.id.contact_display_screen_mail_items)).equals("bob@example.org"));
        // the menu's actions follow the shown contact (its favourite icon with them)
        runUntil(() -> screen(activity, EMainScreenList.CONTACT_DISPLAY).getToolbar().getMenu()
                .findItem(R.id.miContactDetailsToggleFavorite).getIcon() != null);
        clickMenu(activity, EMainScreenList.CONTACT_DISPLAY, R.id.miContactDetailsEdit);
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_EDIT));
        ((EditText) activity.findViewById(R.id.contact_edit_p_last_name)).setText("Baker");
        clickMenu(activity, EMainScreenList.CONTACT_EDIT, R.id.mi_edit_save);
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_ROOT_SCREEN));
        RecyclerView edited = activity.findViewById(R.id.contact_tab_screen_recycler);
        // With the family name Baker the order stays the same: Alice Adams, then Bob Baker.
        runUntil(() -> rows(edited).equals(List.of("Alice Adams", "Bob Baker")));
        // the favourite follows the contact
        runUntil(() -> BriaGraph.INSTANCE.getFavoritesApi().getAllFavoritesByCurrentOwner().get(0).getName().equals("Bob Baker"));

        // T9 on the dialer: 2-2-5 spells "Bak"
        openTab(activity, EScreenSet.DIALER, EMainScreenList.DIALER);
        ((EditText) activity.findViewById(R.id.dialer_number)).setText("225");
        RecyclerView t9 = activity.findViewById(R.id.dialer_t9_list);
        // The row's whole text is compared, so name, number label and number are checked together,
        // and exactly one match is expected.
        runUntil(() -> rows(t9).equals(List.of("Bob Baker Mobile: 5551234")));

        // calling the contact from its page
        openTab(activity, EScreenSet.CONTACTS, EMainScreenList.CONTACT_ROOT_SCREEN);
        RecyclerView contacts = activity.findViewById(R.id.contact_tab_screen_recycler);
        // Waiting for two rows makes sure the list is filled again after the tab switch before row
        // 1 is tapped.
        runUntil(() -> contacts.getChildCount() == 2);
        contacts.getChildAt(1).performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_DISPLAY));
        ViewGroup phones = activity.findViewById(R.id.contact_display_screen_phones_fake_list);
        runUntil(() -> phones.getChildCount() == 1);
        // The phone rows sit in a plain ViewGroup rather than a RecyclerView; tapping the single
        // row opens that number's action dialog.
        phones.getChildAt(0).performClick();
        // the number's actions: call it
        runUntil(() -> actionList() != null && rows(actionList()).contains("Call"));
        RecyclerView actions = actionList();
        // The Call row is found by its text rather than a fixed position, so the order of the
        // actions does not matter to the tap.
        actions.getChildAt(rows(actions).indexOf("Call")).performClick();
        // The far end's line is matched by its caller prefix and the digits alone, so any
        // formatting of the dialled address around the number still passes.
        runUntil(() -> FarEnd.received().stream().anyMatch(r -> r.startsWith("Call from alice@example.org to ") && r.contains("5551234")));

        // deleted from its page's menu: the list shows the other contacts at once
        clickMenu(activity, EMainScreenList.CONTACT_DISPLAY, R.id.miContactDetailsDelete);
        // Confirms the deletion by tapping the dialog's Yes text.
        StartProgram.tapInDialog(activity.getString(R.string.tYes));
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_ROOT_SCREEN));
        assertTrue(activity.findViewById(R.id.contact_tab_screen_recycler).isShown());
        runUntil(() -> rows(activity.findViewById(R.id.contact_tab_screen_recycler)).equals(List.of("Alice Adams")));

        // with more contacts than the page holds, the list scrolls above the add button, which still opens the editor
        for (int i = 0; i < 14; i++) phoneBookContact("Name" + (char) ('A' + i), "Long", "55500" + i);
        RecyclerView longList = activity.findViewById(R.id.contact_tab_screen_recycler);
        // canScrollVertically(1) becomes true once rows reach past the list's bottom, which
        // confirms the list overflowed before the add button is checked.
        runUntil(() -> longList.canScrollVertically(1));
        View add = activity.findViewById(R.id.contact_tab_screen_add_button);
        assertTrue(add.isShown() && add.getHeight() > 0);
        add.performClick();
        runUntil(() -> shownScreens(activity).contains(EMainScreenList.CONTACT_EDIT));
    }
}
