/*
 * Turns on call history sync, seeds the far end with a call logged by another device, then starts
 * the program with one SIP account. Once registered, the Call Log tab must list that call. An
 * incoming call hung up before answering must then reach the sync server as a sync item and appear
 * in the list beside the synced call.
 */
package com.lanvino.common.controller.calllog.remote;

import static com.lanvino.voip.StartProgram.runUntil;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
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

/**
 * Call history sync on: a call that the user's other device logged at the sync server shows in
 * the Call Log tab, and a call of this device is sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogRemoteStorageTest {

    /**
     * Only checks rows the RecyclerView currently has attached, which is enough for a short list.
     */
    private static boolean shows(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.calllog_list_item_group_display_name)).getText().toString())) return true;
        }
        return false;
    }

    @Test
    public void callsOfAnotherDeviceComeDownAndCallsOfThisOneGoUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = BriaGraph.INSTANCE.getSettings();
        // The sync settings are set before the program starts, so the sync client starts with
        // them.
        settings.set(ESetting.FeatureRemoteSync, true);
        settings.set(ESetting.UseCallHistoryStrettoSync, true);
        settings.set(ESetting.CallHistoryStrettoSyncUrl, "wss://localhost/sync");
        // Seeded before start, so the first sync pulls it down.
        FarEnd.callHistoryFromAnotherDevice("alice@example.org", "sip:dave@example.org", "Dave", 2, "desk phone");

        AbstractActivity main = StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        // Sync and calls need the account registered first.
        runUntil(() -> BriaGraph.INSTANCE.getAccounts().getAccount(0).getState() == ERegistrationState.Registered);
        TabsLayout tabs = main.findViewById(R.id.main_navigation_tabs);
        tabs.getChildAt(tabs.indexOf(EScreenSet.HISTORY)).performClick();
        RecyclerView list = main.findViewById(R.id.call_log_master_screen_recycler_view);
        runUntil(() -> shows(list, "Dave"));

        // Returns the far end's call id, used to hang up.
        int carol = FarEnd.callIn("alice@example.org", "sip:carol@example.org", "Carol");
        // Waiting for the incoming call makes sure the hang-up ends a call the program has seen.
        runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null);
        FarEnd.hangUp(carol);
        // The far end records the sync item text it received; the call must go up with caller and
        // callee addresses.
        runUntil(() -> FarEnd.received().contains(
                "Sync item of sip:alice@example.org from sip:carol@example.org to sip:alice@example.org"));
        // The new call joins the list without dropping the synced one.
        runUntil(() -> shows(list, "Carol") && shows(list, "Dave"));
    }
}
