/*
 * One Robolectric test runs several calls on a single SIP account through hold, swap, merge, split
 * and transfers, driving the call screen and checking the lines FarEnd logs. placeCall wraps
 * dialing and waits until the new call screen shows the call in progress. Later calls rely on
 * earlier ones being fully gone, because each new handle is read at index 0 of FarEnd.activeCalls.
 * The attended transfer must end both of the first two calls before the next call is placed.
 */
package com.lanvino.voip.ui.call;

import android.app.Application;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.voip.ui.call.PlacedCallTest.dial;
import static com.lanvino.voip.ui.call.PlacedCallTest.farEndGot;
import static com.lanvino.voip.ui.call.PlacedCallTest.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the call screen: a second call is added (the first is held) and swapped with the first,
 * the two are merged into a local conference (which names both) and split again, the held call is transferred to
 * the other (attended); a new call is transferred to a number typed in the transfer dialer,
 * another is parked (a blind transfer to the park extension).
 */
@RunWith(RobolectricTestRunner.class)
public class CallTransfersTest {

    /**
     * Dials from the given screen, waits for the launch intent, starts the resulting call
     * activity, and returns it once it shows the in-progress state. It expects no stale launch
     * intent to be queued; otherwise the peek succeeds at once and the wrong intent is started.
     */
    private static AbstractActivity placeCall(Application app, AbstractActivity dialer, String number) throws Exception {
        dial(dialer, number);
        StartProgram.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        AbstractActivity call = (AbstractActivity) StartProgram.startNext(app);
        StartProgram.runUntil(() -> app.getString(R.string.tInCall).equals(text(call, R.id.call_screen_call_state)));
        return call;
    }

    @Test
    public void callsAreMergedSplitAndTransferred() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AbstractActivity main = StartProgram.licensedStart(app, data(EAccountType.Sip, "alice", "example.org"));
        StartProgram.runUntil(() -> main.findViewById(R.id.dialer_dial_button).isEnabled());
        AbstractActivity call = placeCall(app, main, "1002");
        int first = FarEnd.activeCalls().get(0);

        // Add call opens a dialer inside the call screen. Dialing from it places the second call
        // and puts the first on hold.
        call.findViewById(R.id.add_call_button).performClick();
        StartProgram.runUntil(() -> call.findViewById(R.id.dialer_number) != null);
        dial(call, "1003");
        StartProgram.runUntil(() -> FarEnd.activeCalls().size() == 2 && farEndGot(l -> l.equals("Call " + first + " held")));
        // Read after both calls exist. The new call is taken as the second entry of the active
        // calls.
        int second = FarEnd.activeCalls().get(1);
        // Consumes the launch intent from the second call, so that the placeCall calls further on
        // wait for their own intent rather than this one.
        shadowOf(app).getNextStartedActivity();
        StartProgram.runUntil(() -> call.findViewById(R.id.merge_call_button).isShown());

        // swapping holds the call on screen and resumes the other, which the screen then shows
        StartProgram.runUntil(() -> call.findViewById(R.id.call_screen_swap).isShown());
        // Swapping twice returns the screen to the second call, "1003", which is the state the
        // merge starts from.
        call.findViewById(R.id.call_screen_swap).performClick();
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call " + second + " held"))
                && text(call, R.id.call_screen_display_name).startsWith("1002"));
        call.findViewById(R.id.call_screen_swap).performClick();
        StartProgram.runUntil(() -> text(call, R.id.call_screen_display_name).startsWith("1003"));

        call.findViewById(R.id.merge_call_button).performClick();
        StartProgram.runUntil(() -> app.getString(R.string.tConference).equals(text(call, R.id.call_screen_call_state)));
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Calls " + first + " and " + second + " in a local conference")));
        // the conference names both calls
        StartProgram.runUntil(() -> app.getString(R.string.tOneAndTwo, "1002", "1003").equals(text(call, R.id.call_screen_conf_participants)));
        // Splitting removes only the first call from the conference. The first call is then held
        // while the second stays active, the situation the attended transfer needs.
        call.findViewById(R.id.split_call_button).performClick();
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call " + first + " left the local conference")));

        call.findViewById(R.id.menu_button).performClick();
        StartProgram.chooseMenuItem(app, R.id.call_option_transfer_attended);
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty());
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call " + first + " transferred to call " + second + " (sip:1003@example.org)")));

        AbstractActivity another = placeCall(app, main, "1004");
        // Index 0 is the new call, because the attended transfer left no active calls.
        int third = FarEnd.activeCalls().get(0);
        another.findViewById(R.id.menu_button).performClick();
        StartProgram.chooseMenuItem(app, R.id.call_option_transfer_blind);
        StartProgram.runUntil(() -> another.findViewById(R.id.dialer_number) != null);
        dial(another, "1005");
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call " + third + " transferred to sip:1005@example.org")));
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty());

        // parking transfers the call blind to the park extension
        BriaGraph.INSTANCE.getSettings().set(ESetting.CallParkExtension, "700");
        AbstractActivity parked = placeCall(app, main, "1006");
        int fourth = FarEnd.activeCalls().get(0);
        parked.findViewById(R.id.menu_button).performClick();
        StartProgram.chooseMenuItem(app, R.id.call_option_park);
        StartProgram.runUntil(() -> farEndGot(l -> l.equals("Call " + fourth + " transferred to sip:700@example.org")));
        StartProgram.runUntil(() -> FarEnd.activeCalls().isEmpty());
    }
}
