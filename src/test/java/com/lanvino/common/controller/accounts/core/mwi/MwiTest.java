/*
 * Drives the program on a landscape tablet layout under Robolectric. Each UI test pushes voicemail
 * counts through FarEnd, then waits with StartProgram.runUntil until the toolbar badge, the
 * voicemail screen's per-account rows, the posted notification or the Dialer shows the change. The
 * helpers shown and voicemailNotification return null until their target exists, so they can sit
 * inside runUntil conditions. The last test builds Accounts and Mwi directly from written settings
 * slots and checks the total-count stream without any UI.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.notification.NotificationId;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.calllog.master.CallLogListScreenTest;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The count of new voicemail messages over the accounts, and the voicemail server's notifications
 * on the voicemail screen and the Dialer's badge (on a tablet, where the toolbar's voicemail item
 * carries the badge and opens the screen); the new voicemail notification, whose tap puts the
 * voicemail number in the Dialer. The toolbar's items show each its own colour; the count and
 * "Yes" read whole on their circle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MwiTest {

    @Test
    public void theVoicemailServersNotificationsShowOnTheVoicemailScreenAndTheDialerBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both accounts have a voicemail number, but only the first subscribes to message waiting,
        // so the second's row later shows the not-available text instead of a count.
        AbstractActivity main = StartProgram.licensedStart(app,
                data(EAccountType.Sip, "alice", "example.org", EAccountSetting.VMNumber, "8000", EAccountSetting.MwiSubscription, true),
                data(EAccountType.Sip, "bob", "example.org", EAccountSetting.VMNumber, "8001"));
        // The badge and row assertions below show 3 as the new count and 2 as the saved count for
        // the first account.
        FarEnd.voicemail("alice@example.org", 3, 2);
        TextView badge = main.findViewById(R.id.badgeable_item_badge);
        StartProgram.runUntil(() -> badge.isShown() && badge.getText().toString().equals("3"));
        // the toolbar's items (voicemail among them) are told apart: the middle of each, its icon,
        // shows a colour of its own, none the toolbar's
        ViewGroup bar = main.findViewById(R.id.toolbar);
        // The toolbar is drawn into its own bitmap, so pixel coordinates are relative to the
        // toolbar and not to the screen.
        Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shot));
        Set<Integer> colours = new HashSet<>();
        // The corner pixel stands for the toolbar's background and is counted as the first colour,
        // which is why items starts at 1.
        colours.add(shot.getPixel(0, 0));
        int items = 1;
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Only menu views hold the action items; the toolbar's other children are skipped.
            if (!(bar.getChildAt(i) instanceof ActionMenuView)) continue;
            ViewGroup menu = (ViewGroup) bar.getChildAt(i);
            for (int j = 0; j < menu.getChildCount(); j++, items++) {
                View item = menu.getChildAt(j);
                // Item bounds are relative to their menu, so the menu's offset is added to the
                // item's centre to land on the icon within the toolbar bitmap.
                colours.add(shot.getPixel(menu.getLeft() + (item.getLeft() + item.getRight()) / 2, menu.getTop() + (item.getTop() + item.getBottom()) / 2));
            }
        }
        // With four menu items, items ends at 5, and the set must hold 5 distinct colours: the
        // background plus one per icon, none shared. Requiring more than 3 guards against a pass
        // on an empty or tiny menu.
        assertTrue(items > 3 && colours.size() == items);

        ((ViewGroup) badge.getParent()).performClick();
        // the count, and later "Yes", read whole on their circle
        StartProgram.runUntil(() -> "3".equals(shown(main, 0, R.id.voicemail_details_tvNewMessages))
                && StartProgram.readable(main.findViewById(R.id.voicemail_details_tvNewMessages)));
        // The saved count 2 from the first notice shows unchanged beside the new count.
        assertEquals("2", shown(main, 0, R.id.voicemail_details_tvSavedMessages));
        // The second account has no subscription, so its row shows the not-available text rather
        // than a number.
        assertEquals(app.getString(R.string.tVoiceMailDetailsNotAvailable), shown(main, 1, R.id.voicemail_details_tvNewMessages));

        // With no new messages, the badge hides while the row still reads "0".
        FarEnd.voicemail("alice@example.org", 0, 2);
        StartProgram.runUntil(() -> !badge.isShown() && "0".equals(shown(main, 0, R.id.voicemail_details_tvNewMessages)));
        // The boolean form of the notice shows as the localized "Yes" in place of a count.
        FarEnd.voicemail("alice@example.org", true);
        StartProgram.runUntil(() -> app.getString(R.string.tYes).equals(shown(main, 0, R.id.voicemail_details_tvNewMessages))
                && StartProgram.readable(main.findViewById(R.id.voicemail_details_tvNewMessages)));
    }

    @Test
    public void newVoicemailPostsItsNotificationWhoseTapPutsTheVoicemailNumberInTheDialer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A single subscribed account, so the notification and Dialer number both come from its
        // voicemail number 8000.
        AbstractActivity main = StartProgram.licensedStart(app,
                data(EAccountType.Sip, "alice", "example.org", EAccountSetting.VMNumber, "8000", EAccountSetting.MwiSubscription, true));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification text is only compared after runUntil has seen a notification, since posting
        // is asynchronous.
        FarEnd.voicemail("alice@example.org", 2, 0);
        StartProgram.runUntil(() -> voicemailNotification(manager) != null);
        assertEquals("New messages: 2", shadowOf(voicemailNotification(manager)).getContentText().toString());
        FarEnd.voicemail("alice@example.org", 3, 0);
        // A later count replaces the notification under the same id, and its number field is
        // polled until it reads 3.
        StartProgram.runUntil(() -> voicemailNotification(manager).number == 3);
        assertEquals("New messages: 3", shadowOf(voicemailNotification(manager)).getContentText().toString());

        // from the voicemail screen, the tap opens the Dialer with the voicemail number
        TextView badge = main.findViewById(R.id.badgeable_item_badge);
        ((ViewGroup) badge.getParent()).performClick();
        // The voicemail screen must be showing before the tap, which the test name ties to
        // reaching the Dialer from there.
        StartProgram.runUntil(() -> StartProgram.shownScreens(main).contains(EMainScreenList.VOICE_MAIL));
        // The notification's content intent is fired as a user tap would fire it.
        CallLogListScreenTest.tap(app, main, voicemailNotification(manager).contentIntent);
        // The Dialer's field must hold the account's voicemail number, 8000, not anything typed
        // before.
        StartProgram.runUntil(() -> StartProgram.shownScreens(main).contains(EMainScreenList.DIALER)
                && "8000".equals(((EditText) main.getNewScreenManager().getScreen(EMainScreenList.DIALER).getView().findViewById(R.id.dialer_number)).getText().toString()));

        // A new count of zero removes the notification altogether.
        FarEnd.voicemail("alice@example.org", 0, 3);
        StartProgram.runUntil(() -> voicemailNotification(manager) == null);
        // with voicemail notifications off, new messages post none (the badge shows them)
        BriaGraph.INSTANCE.getSettings().set(ESetting.NotificationsVoicemailEnabled, false);
        // The badge wait makes sure this notice was fully handled before asserting that no
        // notification was posted; without it the null check could pass too early.
        FarEnd.voicemail("alice@example.org", 4, 3);
        StartProgram.runUntil(() -> badge.isShown() && badge.getText().toString().equals("4"));
        assertNull(voicemailNotification(manager));
    }

    @Test
    public void theDialerPopupOverVoicemailKeepsItsNumberAndGivesTheLeftPaneItsDialerBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No subscription here; the voicemail item only serves to open the voicemail screen next
        // to the left pane's Dialer.
        AbstractActivity main = StartProgram.licensedStart(app, data(EAccountType.Sip, "alice", "example.org", EAccountSetting.VMNumber, "8000"));
        ViewGroup pane = main.findViewById(R.id.main_master_container);
        ((ViewGroup) main.findViewById(R.id.badgeable_item_badge).getParent()).performClick();
        // On this layout opening voicemail shows both screens at once, the Dialer in the left
        // pane.
        StartProgram.runUntil(() -> StartProgram.shownScreens(main).containsAll(Arrays.asList(EMainScreenList.VOICE_MAIL, EMainScreenList.DIALER)));
        // Tapping the toolbar's Dialer item while the pane already holds one opens the Dialer as a
        // popup dialog, into which the next two digits are typed.
        StartProgram.tapMenuItem(main.findViewById(R.id.toolbar), R.id.primary_tablet_menu_dialer);
        StartProgram.tapInDialog("4");
        StartProgram.tapInDialog("2");
        // Backing out closes the popup, which must hand the Dialer view back to the left pane.
        ShadowDialog.getLatestDialog().onBackPressed();
        // the left pane shows its Dialer again, with the number typed in the popup
        StartProgram.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && pane.getChildCount() == 1 && pane.getChildAt(0).isShown()
                && pane.getChildAt(0).getHeight() > 0 && StartProgram.shownScreens(main).containsAll(Arrays.asList(EMainScreenList.VOICE_MAIL, EMainScreenList.DIALER)));
        // The digits typed in the popup, 4 then 2, carry over to the pane as "42".
        assertEquals("42", ((EditText) pane.findViewById(R.id.dialer_number)).getText().toString());
        // A screenshot records the pane's look after the popup closes.
        StartProgram.screenshot(main, "MwiTest-pane-after-dialer-popup");
        // the keypad continues a number that comes back at its end, in the pane and in the popup
        StartProgram.shownWithText(pane, "0").performClick();
        // The pane's keypad appends: "42" plus 0 gives "420".
        assertEquals("420", ((EditText) pane.findViewById(R.id.dialer_number)).getText().toString());
        StartProgram.tapMenuItem(main.findViewById(R.id.toolbar), R.id.primary_tablet_menu_dialer);
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        // Reopening the popup starts from the pane's "420", and typing 9 appends to give "4209".
        assertEquals("420", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialer_number)).getText().toString());
        StartProgram.tapInDialog("9");
        assertEquals("4209", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialer_number)).getText().toString());
    }

    /** The new voicemail notification, or null while none shows. */
    private static Notification voicemailNotification(NotificationManager manager) {
        // Reads the notification posted under the voicemail id from Robolectric's shadow
        // notification manager.
        return shadowOf(manager).getNotification(NotificationId.voicemail);
    }

    /** The text of the view in the voicemail screen's row (an account), null while not shown. */
    private static String shown(AbstractActivity main, int row, int id) {
        // The container is absent until the voicemail screen is shown, and holds one row per
        // account in account order.
        ViewGroup rows = main.findViewById(R.id.voicemail_details_screen_llContainer);
        // Returns null for a missing container or an index past the last row, so callers polling
        // with runUntil see null rather than an exception.
        return rows == null || rows.getChildCount() <= row ? null
                : ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void totalIsThePositiveCountsOfEnabledSipAccountsAndFollowsChanges() {
        // Accounts are written straight into settings slots, and Accounts and Mwi are built here
        // without starting the program.
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        // Counted: an enabled SIP account with a positive count.
        writeSlot(settings, 0, data(EAccountType.Sip, "a", "d", EAccountSetting.NewVMCount, 3));
        // Left out: a negative count is not positive.
        writeSlot(settings, 1, data(EAccountType.Sip, "b", "d", EAccountSetting.NewVMCount, -1));
        // Left out: a disabled account, until it is enabled below.
        writeSlot(settings, 2, data(EAccountType.Sip, "c", "d", EAccountSetting.NewVMCount, 5, EAccountSetting.Enabled, false));
        // Left out: an XMPP account, even with a positive count.
        writeSlot(settings, 3, data(EAccountType.Xmpp, "x", "d", EAccountSetting.NewVMCount, 7));
        Accounts accounts = TestAccounts.create(settings);

        // Subscribing yields the current total at once: 3 from slot 0 alone.
        TestObserver<Mwi.MessageCount> counts = new Mwi(accounts, RuntimeEnvironment.getApplication()).getTotalCountOfNewMessagesObservableWithInitialValue().test();
        counts.assertValues(new Mwi.MessageCount(3));

        writeSlot(settings, 1, data(EAccountType.Sip, "b", "d", EAccountSetting.NewVMCount, 2));
        Account a = accounts.getAccount(0);
        accounts.updateAccount(a, a.getData().getTransaction().set(EAccountSetting.AccountName, "same count"));
        Account c = accounts.getAccount(2);
        accounts.updateAccount(c, c.getData().getTransaction().set(EAccountSetting.Enabled, true));

        // Exactly three values arrive from the three changes: 3, then 5 once slot 1 counts 2
        // (3+2), then 10 once slot 2 is enabled (3+2+5); no value repeats the one before.
        counts.assertValues(new Mwi.MessageCount(3), new Mwi.MessageCount(5), new Mwi.MessageCount(10));
    }
}
