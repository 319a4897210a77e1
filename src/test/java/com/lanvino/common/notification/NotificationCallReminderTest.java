/*
 * Starts the whole program with one SIP account and drives an incoming call through to a decline
 * with a reminder. The call notification's content intent opens the call screen, its Decline view
 * is clicked, and the positive button of the dialog that follows is pressed. The far end's
 * messages are then polled for the decline. Last, the alarm the program scheduled is fired, and
 * the test waits for a reminder-category notification titled with the call reminder string. Every
 * step waits with runUntil, so the order of the waits follows the order in which the program
 * reacts.
 */
package com.lanvino.common.notification;

import static com.lanvino.common.notification.NotificationIncomingCallTest.incomingCallNotification;
import static com.lanvino.voip.StartProgram.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

/**
 * A call reminder from the start: the incoming call's screen, opened from its notification, is
 * declined with a reminder; the far end sees the decline, and when the reminder's alarm goes off
 * its notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCallReminderTest {

    /** The notification of the given category, or null while none shows. */
    private static Notification notification(NotificationManager manager, String category) {
        // Scans Robolectric's record of posted notifications and returns the first one in the
        // given category.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (category.equals(n.category)) return n;
        }
        return null;
    }

    @Test
    public void aCallDeclinedFromItsScreenWithAReminderShowsTheReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        // The call is placed only after account 0 reports Registered.
        runUntil(() -> BriaGraph.INSTANCE.getAccounts().getAccount(0).getState() == ERegistrationState.Registered);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // callIn returns the call's id, which the far end's report text contains.
        int call = FarEnd.callIn("alice@example.org", "sip:bob@example.org", "Bob");
        runUntil(() -> incomingCallNotification(manager) != null);
        incomingCallNotification(manager).contentIntent.send();
        // startNext starts the activity that the sent content intent asked for, which gives the
        // test a screen to click in.
        AbstractActivity screen = StartProgram.startNext(app);
        ViewGroup answer = screen.findViewById(R.id.call_screen_answer_view);
        // The decline control is taken as the first child of the answer view, and its text is
        // checked before the click.
        TextView decline = (TextView) answer.getChildAt(0);
        assertEquals("Decline", decline.getText().toString());
        decline.performClick();

        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button is what makes this decline one with a reminder.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The far end's report names the call by the id from callIn and by the declining account.
        runUntil(() -> FarEnd.received().contains("Call " + call + " declined by alice@example.org"));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The test waits for an alarm to be scheduled and then sends its PendingIntent directly
        // instead of moving the clock forward.
        runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        runUntil(() -> notification(manager, Notification.CATEGORY_REMINDER) != null);
        Notification reminder = notification(manager, Notification.CATEGORY_REMINDER);
        // The reminder's title must match the app's call reminder string.
        assertEquals(app.getString(R.string.tCallReminder), shadowOf(reminder).getContentTitle().toString());
    }
}
