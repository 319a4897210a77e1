/*
 * Checks both kinds of dial plan with Robolectric under a plain Application. The first test writes
 * an account's regex rules into a settings slot, reloads the settings so the rules come from
 * stored preferences, and checks DialPlanHelper.applyDialPlan. The second parses a provisioning
 * plan string and checks its results.
 */
package com.lanvino.common.controller.accounts.helpers;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dial plans of an account: its DialPlans rules and its provisioned plan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class DialPlanTest {

    /**
     * Builds one rule: a regex that must match the number, a prefix to strip and a prefix to add.
     */
    private static DialPlan rule(String match, String remove, String add) {
        DialPlan p = new DialPlan();
        p.match = match;
        p.remove = remove;
        p.add = add;
        return p;
    }

    @Test
    public void firstMatchingRuleOfTheStoredAccountRewritesTheNumber() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        writeSlot(settings, 0, data(EAccountType.Sip, "a", "d", EAccountSetting.DialPlans, Arrays.asList(
                rule("1\\d{3}", "1", "+44"), rule("\\d+", "", "9"))));
        // the rules as read back from the stored preferences
        settings.destroy();
        Account account = TestAccounts.create(Settings.get(RuntimeEnvironment.getApplication())).getAccount(0);

        // "1234" matches the four-digit rule: strip "1" to get "234", add "+44" to get "+44234".
        assertEquals("+44234", DialPlanHelper.applyDialPlan("1234", account));
        // "123" is too short for the first rule; the catch-all strips nothing and adds "9", giving
        // "9123".
        assertEquals("9123", DialPlanHelper.applyDialPlan("123", account));
        // A letter matches neither rule, so the number comes back unchanged.
        assertEquals("12a", DialPlanHelper.applyDialPlan("12a", account));
    }

    @Test
    public void provisioningDialPlanAppliesTheFirstMatchingRuleOrNone() {
        // Entries are split on semicolons; the entry without "=>" is passed over and the later
        // ones still apply.
        ProvisioningDialPlan plan = new ProvisioningDialPlan("no arrow; ^0(\\d+)$=>+44$1; \\d+=>00$0");
        // "0123" would match both rules; the first wins: group 1 is "123", giving "+44123".
        assertEquals("+44123", plan.apply("0123").getValue().getNumber());
        // No leading zero, so the second rule applies, with $0 as the whole match: "00123".
        assertEquals("00123", plan.apply("123").getValue().getNumber());
        assertFalse(plan.apply("abc").getHasValue());
        assertFalse(new ProvisioningDialPlan("").apply("0123").getHasValue());
    }
}
