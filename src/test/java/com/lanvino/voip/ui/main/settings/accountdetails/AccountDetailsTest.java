/*
 * Walks account settings in one test that starts with four SIP accounts and reads accounts back
 * from BriaGraph.INSTANCE after each step. The order matters. The refused save leaves the same
 * editor to fill in and save again. The new account then becomes the fifth row, which is scrolled
 * to, edited and finally deleted, bringing the count back to four. Editor fields are found by a
 * tag equal to the setting's enum name.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts are added, edited and removed from the settings (the Accounts page shows its title and
 * up arrow, and "+" below its list with four accounts and five): "+" and a template (from the
 * picker, whose title reads whole) open the account editor, whose saved account registers; a tap
 * on the account edits it; the account's menu deletes it. A new account without a user name is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountDetailsTest {

    /**
     * Gives null when no account has that identifier, which the final wait relies on.
     */
    private static Account account(String identifier) {
        return BriaGraph.INSTANCE.getAccounts().getAccount(identifier);
    }

    /**
     * The field is the view tagged with the setting's enum name; if no view has that tag,
     * findViewWithTag gives null and setText throws.
     */
    private static void type(View dialog, EAccountSetting setting, String text) {
        ((EditText) dialog.findViewWithTag(setting.name())).setText(text);
    }

    @Test
    public void anAccountIsAddedEditedAndRemovedFromTheSettings() throws Exception {
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "bob", "example.org"), TestAccounts.data(EAccountType.Sip, "carol", "example.org"),
                TestAccounts.data(EAccountType.Sip, "dan", "example.org"), TestAccounts.data(EAccountType.Sip, "erin", "example.org"));
        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tAccounts));
        assertTrue(SettingsSteps.titled(activity, EMainScreenList.ACCOUNT_LIST, R.string.tAccounts, true));
        // "+" stays whole below the list with four accounts and with five, the list scrolled to its end
        View add = activity.findViewById(R.id.account_list_add_account);
        Rect shown = new Rect();
        // "+" counts as whole only if its visible rectangle is as tall as the view itself.
        assertTrue(add.getGlobalVisibleRect(shown) && shown.height() == add.getHeight());

        add.performClick();
        View picker = SettingsSteps.dialog();
        assertTrue(SettingsSteps.titled(activity, EMainScreenList.ACCOUNT_TEMPLATES_LIST, R.string.tAccountTypes, true));
        SettingsSteps.click(picker, "Sip");
        View editor = SettingsSteps.dialog();
        type(editor, EAccountSetting.Domain, "example.org");
        SettingsSteps.click(editor, activity.getString(R.string.tSave));
        // Only the domain is filled, so the save is refused with the empty-field toast and the
        // count stays at four.
        assertEquals(activity.getString(R.string.tAccountDetailsFieldEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(4, BriaGraph.INSTANCE.getAccounts().getAccounts().size());

        // The same editor view is filled again, which relies on it still showing after the refused
        // save.
        type(editor, EAccountSetting.AccountName, "Alice");
        type(editor, EAccountSetting.UserName, "alice");
        type(editor, EAccountSetting.Password, "secret");
        SettingsSteps.click(editor, activity.getString(R.string.tSave));
        // The null check comes first, so the state is not read before the account exists.
        StartProgram.runUntil(() -> account("alice@example.org") != null
                && account("alice@example.org").getState() == ERegistrationState.Registered);
        assertEquals("secret", account("alice@example.org").getStr(EAccountSetting.Password));

        RecyclerView list = activity.findViewById(R.id.account_list_accounts);
        // Position 4 is the fifth row, the last one once five accounts are listed.
        list.scrollToPosition(4);
        View root = activity.getWindow().getDecorView();
        // Frames are drawn on each try, so the scrolled list binds the row for the new account.
        StartProgram.runUntil(() -> { StartProgram.frames(activity); return SettingsSteps.findText(list, "Alice") != null; });
        // "+" must still be whole with five accounts and the list scrolled to its end.
        assertTrue(add.getGlobalVisibleRect(shown) && shown.height() == add.getHeight());
        SettingsSteps.click(root, "Alice");
        editor = SettingsSteps.dialog();
        type(editor, EAccountSetting.DisplayName, "Alice Liddell");
        SettingsSteps.click(editor, activity.getString(R.string.tSave));
        StartProgram.runUntil(() -> "Alice Liddell".equals(account("alice@example.org").getStr(EAccountSetting.DisplayName)));

        // The search climbs from the label to its first long-clickable ancestor, the row that
        // opens the account's menu.
        View row = SettingsSteps.findText(root, "Alice");
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // The long click shows a popup window, and its content view is searched for the delete
        // item.
        SettingsSteps.clickItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Delete account");
        StartProgram.runUntil(() -> account("alice@example.org") == null);
        // Deleting the added account brings the count back to the four accounts the test started
        // with.
        assertEquals(4, BriaGraph.INSTANCE.getAccounts().getAccounts().size());
    }
}
