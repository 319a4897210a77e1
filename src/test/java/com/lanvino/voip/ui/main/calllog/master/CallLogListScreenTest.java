package com.lanvino.voip.ui.main.calllog.master;

import static com.lanvino.common.notification.NotificationIncomingCallTest.incomingCallNotification;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.settings.SettingsSteps.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The call log from the start: a placed, an answered and a missed call each show in the Call Log
 * tab with its type, the Missed tab keeps the missed one, a row's call button offers to call
 * back (the call shows when the user comes back from the call screen), and Delete all empties the log.
 * A missed call shows its notification (caller and count) while the setting is on, and its count
 * on the Call Log tab, clear of the title: a tap opens the Call Log, its Call back calls; it goes
 * when the missed calls are seen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogListScreenTest {

    /** The rows of the list: display name to the icon of the latest call's type. */
    public static Map<String, Integer> rows(RecyclerView list) {
        Map<String, Integer> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.calllog_list_item_group_display_name);
            ViewGroup icons = row.findViewById(R.id.calllog_list_item_group_call_type_icons);
            if (name != null) rows.put(name.getText().toString(), (Integer) icons.getChildAt(0).getTag());
        }
        return rows;
    }

    /** The missed-call notification, or null while none shows. */
    private static Notification missedCallNotification(NotificationManager manager) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (Notification.CATEGORY_MISSED_CALL.equals(n.category)) return n;
        }
        return null;
    }

    /** The Call Log tab's count "1" and title read whole, the count at the title's end and clear of it. */
    public static void assertOneMissedByTitle(AbstractActivity main, View logTab) {
        runUntil(() -> StartProgram.shownWithText(logTab, "1") != null);
        StartProgram.frames(main);
        TextView title = findText(logTab, "Call Log"), count = findText(logTab, "1");
        int[] t = new int[2], c = new int[2];
        title.getLocationInWindow(t);
        count.getLocationInWindow(c);
        float end = t[0] + title.getLayout().getLineRight(0);
        assertTrue(StartProgram.readable(title) && StartProgram.readable(count)
                && (c[1] + count.getHeight() <= t[1] || c[0] >= end)
                && Math.abs(c[0] + count.getWidth() / 2f - end) <= count.getWidth());
    }

    /** Taps a notification's intent: the running main screen takes it, as Android hands it on. */
    public static void tap(Application app, AbstractActivity main, PendingIntent intent) throws Exception {
        intent.send();
        android.content.Intent[] next = new android.content.Intent[1];
        runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(main.getClass().getName()));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next[0]);
    }

    /** Rings the user from the caller, who hangs up before it is answered. */
    private static void missedCall(NotificationManager manager, String from, String name) {
        int call = FarEnd.callIn("alice@example.org", from, name);
        runUntil(() -> incomingCallNotification(manager) != null);
        FarEnd.hangUp(call);
        runUntil(() -> incomingCallNotification(manager) == null);
    }

    @Test
    public void placedAnsweredAndMissedCallsShowWithTheirTypeAndCallBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AbstractActivity main = StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        runUntil(() -> BriaGraph.INSTANCE.getAccounts().getAccount(0).getState() == ERegistrationState.Registered);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // placed: 1002 from the dialer, answered by the far end, then hung up there
        ((EditText) main.findViewById(R.id.dialer_number)).setText("1002");
        main.findViewById(R.id.dialer_dial_button).performClick();
        runUntil(() -> FarEnd.activeCalls().size() == 1);
        Thread.sleep(1200);
        FarEnd.hangUp(FarEnd.activeCalls().get(0));
        runUntil(() -> FarEnd.activeCalls().isEmpty());

        // answered from the notification
        int bob = FarEnd.callIn("alice@example.org", "sip:bob@example.org", "Bob");
        runUntil(() -> incomingCallNotification(manager) != null);
        incomingCallNotification(manager).actions[1].actionIntent.send();
        StartProgram.deliverServiceCommand(app);
        runUntil(() -> app.getSystemService(AudioManager.class).getMode() == AudioManager.MODE_IN_COMMUNICATION);
        FarEnd.hangUp(bob);

        // missed: the far end gives up before it is answered; its notification opens the Call Log
        missedCall(manager, "sip:carol@example.org", "Carol");
        runUntil(() -> missedCallNotification(manager) != null);
        assertEquals("Missed call", shadowOf(missedCallNotification(manager)).getContentTitle().toString());
        assertEquals("Carol", shadowOf(missedCallNotification(manager)).getContentText().toString());
        // the Call Log tab counts it above its title's end (or beside it): "Call Log" keeps its "g"
        TabsLayout tabs = main.findViewById(R.id.main_navigation_tabs);
        assertOneMissedByTitle(main, tabs.getChildAt(tabs.indexOf(EScreenSet.HISTORY)));
        tap(app, main, missedCallNotification(manager).contentIntent);
        RecyclerView list = main.findViewById(R.id.call_log_master_screen_recycler_view);
        // the pager scrolls to the tab, and the list shows the calls, as the frames are drawn
        runUntil(() -> { StartProgram.frames(main); return rows(list).size() == 3; });
        // seen there, the notification goes
        runUntil(() -> missedCallNotification(manager) == null);
        Map<String, Integer> rows = rows(list);
        assertEquals(android.R.drawable.sym_call_missed, (int) rows.get("Carol"));
        assertEquals(android.R.drawable.sym_call_incoming, (int) rows.get("Bob"));
        assertEquals(android.R.drawable.sym_call_outgoing, (int) rows.get("1002"));

        // the Missed tab keeps the missed call alone
        ((TabLayout) main.findViewById(R.id.call_log_master_screen_tabs)).getTabAt(1).select();
        runUntil(() -> rows(list).keySet().equals(java.util.Collections.singleton("Carol")));

        // the row's call button shows, and offers to call back
        ImageView callBack = list.getChildAt(0).findViewById(R.id.calllog_list_item_group_call_button);
        assertTrue(callBack.isShown() && callBack.getWidth() > 0 && callBack.getDrawable() != null);
        callBack.performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        RecyclerView actions = ShadowDialog.getLatestDialog().findViewById(R.id.phone_number_action_list);
        runUntil(() -> actions.getChildCount() > 0);
        TextView call = (TextView) actions.getChildAt(0);
        assertEquals("Call", call.getText().toString());
        call.performClick();
        runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:carol@example.org"));

        // the call screen covers the list while the call lasts; back on the list, the call shows
        AbstractActivity callScreen = StartProgram.startNext(app);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        runUntil(() -> callScreen.findViewById(R.id.call_screen_hangup) != null && callScreen.findViewById(R.id.call_screen_hangup).isShown());
        callScreen.findViewById(R.id.call_screen_hangup).performClick();
        runUntil(() -> FarEnd.activeCalls().isEmpty() && callScreen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        runUntil(() -> rows(list).containsKey("Carol") && rows(list).get("Carol") == android.R.drawable.sym_call_outgoing);

        // two missed calls: the count, only while the setting is on; Call back calls and the notification goes
        missedCall(manager, "sip:dave@example.org", "Dave");
        missedCall(manager, "sip:dave@example.org", "Dave");
        runUntil(() -> missedCallNotification(manager) != null && missedCallNotification(manager).number == 2);
        assertEquals("2 missed calls", shadowOf(missedCallNotification(manager)).getContentTitle().toString());
        BriaGraph.INSTANCE.getSettings().set(ESetting.NotificationsMissedCallEnabled, false);
        runUntil(() -> missedCallNotification(manager) == null);
        BriaGraph.INSTANCE.getSettings().set(ESetting.NotificationsMissedCallEnabled, true);
        runUntil(() -> missedCallNotification(manager) != null);
        tap(app, main, missedCallNotification(manager).actions[0].actionIntent);
        runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:dave@example.org")
                && missedCallNotification(manager) == null);
        FarEnd.hangUp(FarEnd.activeCalls().get(0));
        runUntil(() -> FarEnd.activeCalls().isEmpty());

        // Delete all, from the toolbar's menu, empties the call log
        ((TabLayout) main.findViewById(R.id.call_log_master_screen_tabs)).getTabAt(0).select();
        StartProgram.tapMenuItem(main.getNewScreenManager().getScreen(EMainScreenList.CALL_LOG_LIST).getToolbar(),
                R.id.call_log_list_delete_all);
        runUntil(() -> main.findViewById(R.id.call_log_master_screen_empty_view).isShown());
        assertTrue(BriaGraph.INSTANCE.getCallLogDatabase().callLogDao().getAllBlocking(BriaGraph.INSTANCE.getSettings().getOwner()).isEmpty());
    }
}
