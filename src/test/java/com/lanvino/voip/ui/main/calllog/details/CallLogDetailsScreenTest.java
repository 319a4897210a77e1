/*
 * Runs the app on a landscape tablet configuration from a licensed start with one SIP account, and
 * leaves one missed call by having the far end ring and hang up before the call is answered. It
 * then checks the Call Log tab's missed-call count with the shared assertion from the list-screen
 * test. It opens the tab, taps the only row, and waits for the details list beside it to hold one
 * call whose type icon is tagged as missed. Last, the details' call-back button must make the far
 * end receive a call from the account to the caller. Each step polls with runUntil because the UI
 * and the far end update asynchronously.
 */
package com.lanvino.voip.ui.main.calllog.details;

import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.calllog.master.CallLogListScreenTest.assertOneMissedByTitle;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * On a tablet a call log row opens its details beside the list: the calls with their type, and
 * a button that calls the party back. The missed call's count sits just past the end of the Call
 * Log tab's title, both whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogDetailsScreenTest {

    @Test
    public void aRowOpensItsCallsWithACallBackButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AbstractActivity main = StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        // The far end rings only after account 0 reports Registered, so the incoming call has a
        // registered account to reach.
        runUntil(() -> BriaGraph.INSTANCE.getAccounts().getAccount(0).getState() == ERegistrationState.Registered);
        int carol = FarEnd.callIn("alice@example.org", "sip:carol@example.org", "Carol");
        runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null);
        // Hanging up only once the phone controller holds the incoming call means the call reached
        // the app unanswered, which the log then shows as missed.
        FarEnd.hangUp(carol);

        TabsLayout tabs = main.findViewById(R.id.main_navigation_tabs);
        // indexOf maps the HISTORY screen set to its tab position, so the test does not rely on a
        // fixed tab order.
        View logTab = tabs.getChildAt(tabs.indexOf(EScreenSet.HISTORY));
        assertOneMissedByTitle(main, logTab);
        logTab.performClick();
        RecyclerView list = main.findViewById(R.id.call_log_master_screen_recycler_view);
        runUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.calllog_list_item_group_card).performClick();

        // The details list is looked up again on every poll because it may not exist until the
        // tapped row's screen is built, and the null check keeps the cast from being applied to a
        // missing view.
        runUntil(() -> main.findViewById(R.id.call_log_details_list) != null
                && ((RecyclerView) main.findViewById(R.id.call_log_details_list)).getChildCount() == 1);
        assertEquals("Carol", ((TextView) main.findViewById(R.id.call_log_details_name)).getText().toString());
        ImageView type = ((RecyclerView) main.findViewById(R.id.call_log_details_list)).getChildAt(0)
                .findViewById(R.id.calllog_list_item_content_call_type_icon);
        // The icon's tag holds the drawable resource id, so comparing it with sym_call_missed
        // checks the call type without looking at pixels.
        assertEquals(android.R.drawable.sym_call_missed, (int) (Integer) type.getTag());

        main.findViewById(R.id.call_log_details_call_back).performClick();
        runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:carol@example.org"));
    }
}
