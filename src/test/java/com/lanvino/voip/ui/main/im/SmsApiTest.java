/*
 * Drives the SMS API account type through the chat list and the number picker. newSms starts the
 * program with such an account and a sync server setting, and adds four phone book contacts. It
 * then opens the SMS tab and walks the picker to a new conversation, checking the picker's layout
 * on the way. The test sends from that conversation and expects FarEnd to record the SMS, with no
 * row showing the not-sent error. SmsApiWithoutSyncServerTest shares newSms and notSentShown but
 * passes an empty server and expects the opposite.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.StartProgram.tapMenuItem;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.readable;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.ui.main.contacts.ContactsTest.phoneBookContact;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.send;
import static com.lanvino.voip.ui.main.im.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** An SMS API account sends its texts through its remote sync server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsApiTest {

    @Test
    public void aNewSmsGoesOutThroughTheSyncServerAndShowsAsSent() throws Exception {
        AbstractActivity main = newSms("wss://localhost/sync", "5551234");
        send(main, "hello by text");
        runUntil(() -> FarEnd.received().contains("SMS from tel:ann to tel:5551234: hello by text"));
        RecyclerView messages = main.findViewById(R.id.conversation_screen_recycler_view);
        runUntil(() -> text(messages).contains("hello by text"));
        // Frames are drawn before the single check, so the rows are laid out and their error views
        // have their final visibility.
        StartProgram.frames(main);
        assertFalse(notSentShown(messages));
    }

    /**
     * Returns true as soon as any attached row shows its error text. Rows without that view are
     * skipped, and rows not currently attached to the recycler view are not looked at.
     */
    static boolean notSentShown(RecyclerView messages) {
        for (int i = 0; i < messages.getChildCount(); i++) {
            View error = messages.getChildAt(i).findViewById(R.id.im_item_error_text);
            if (error != null && error.isShown()) return true;
        }
        return false;
    }

    /** Starts with an SMS API account syncing with the server, and opens a new SMS to the number from the Chat list. */
    static AbstractActivity newSms(String syncServer, String to) throws Exception {
        AbstractActivity main = licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.SmsApi, "ann", "example.org", EAccountSetting.IsSMS, true,
                        EAccountSetting.RemoteSyncEnabled, true, EAccountSetting.RemoteSyncServer, syncServer));
        // Each number ends in the char code of the name's first letter: "Ann" gives 'A' = 65, so
        // "555065", and "Bob" gives "555066". These four contacts are the four the picker must
        // list.
        for (String name : new String[] {"Ann", "Bob", "Cid", "Dan"}) phoneBookContact(name, "Smith", "5550" + (int) name.charAt(0));
        openChatTab(main);
        TabLayout tabs = main.findViewById(R.id.conversation_list_tabs);
        // The SMS tab is matched by its tag, so tab order does not matter; if no tab carries that
        // tag, none is selected.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getTag() == ConversationListPresenter.ConversationTab.SMS) tabs.getTabAt(i).select();
        }
        StartProgram.frames(main);
        main.findViewById(R.id.conversation_list_fab).performClick();
        runUntil(() -> shownScreens(main).contains(EMainScreenList.SMS_PICKER));
        AbstractScreen picker = main.getNewScreenManager().getScreen(EMainScreenList.SMS_PICKER);
        // on a phone the picker's title reads whole, and several contacts, each with a square avatar, fit on the screen above the number field
        RecyclerView contacts = picker.getLayout().findViewById(R.id.sms_picker_screen_recycler);
        // Exactly four items are awaited, the four phone book contacts added above.
        runUntil(() -> contacts.getAdapter().getItemCount() == 4);
        StartProgram.frames(main);
        assertTrue(readable(SettingsSteps.findText(picker.getToolbar(), main.getString(R.string.tSelectContact))));
        Rect shown = new Rect();
        View avatar = contacts.getChildAt(0).findViewById(R.id.sms_picker_item_avatar), thirdContact = contacts.getChildAt(2);
        assertEquals(avatar.getHeight(), avatar.getWidth());
        // The third row counts as fully on screen only if it has a visible rectangle and that
        // rectangle is as tall as the row. thirdContact is null when fewer than three rows are
        // laid out, which fails the check.
        assertTrue(thirdContact != null && thirdContact.getGlobalVisibleRect(shown) && shown.height() == thirdContact.getHeight());
        ViewGroup chips = picker.getLayout().findViewById(R.id.sms_picker_screen_chips_view);
        EditText number = null;
        // The last EditText among the chips' children becomes the number field; if there is none,
        // number stays null and setText below throws.
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (chips.getChildAt(i) instanceof EditText) number = (EditText) chips.getChildAt(i);
        }
        number.setText(to);
        // The Done action is applied to the field, as from the keyboard, before the toolbar's done
        // item is tapped.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tapMenuItem(picker.getToolbar(), R.id.picker_screen_menu_item_done);
        runUntil(() -> shownScreens(main).contains(EMainScreenList.CONVERSATION));
        return main;
    }
}
