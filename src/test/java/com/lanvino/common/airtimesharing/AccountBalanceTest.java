/*
 * Starts the app in a large landscape tablet configuration with one SIP account whose balance
 * feature is on and whose balance URL points at a local test server. It then waits until the
 * toolbar's balance view is shown with the amount and currency the server was given.
 */
package com.lanvino.common.airtimesharing;

import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localhost.BalanceServer;

/**
 * On a tablet, the registered primary account's balance (airtime sharing) comes from the
 * account's balance server and shows in the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class AccountBalanceTest {

    @Test
    public void theBalanceOfThePrimaryAccountShows() throws Exception {
        BalanceServer server = new BalanceServer();
        // Seeds the value the test later looks for, 12.50 in EUR, for user alice.
        server.setBalance("alice", "12.50", "EUR", "40");
        // In Java, ${username} is plain text in this string, so the URL reaches the account
        // setting with that part unexpanded.
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org",
                        EAccountSetting.FeatureAccountBalanceAcc, true,
                        EAccountSetting.AccountBalanceUrl, server.url("/balance/${username}")));
        TextView balance = activity.findViewById(R.id.coordinator_toolbar_account_balance);
        // runUntil polls until both conditions hold, so the check waits for the balance to be
        // fetched and drawn. contains allows other text around the amount.
        StartProgram.runUntil(() -> balance.isShown() && balance.getText().toString().contains("12.50 EUR"));
        server.stop();
    }
}
