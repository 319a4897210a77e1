/*
 * Checks the ready-made filters in AccountsFilter, and their combination with AndFilter, against
 * five slots. These are two enabled SIP accounts (bob has SMS, IM presence and hardwired set), an
 * XMPP account, an SMS API account and a disabled SIP account. setUp builds the Accounts over
 * these slots. One test registers them through the SDK's SipPhone and waits until four are
 * Registered; the other runs the filters before any registration.
 */
package com.lanvino.common.controller.accounts.core.filters;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.counterpath.sdk.SipPhone;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The common account filters, on accounts kept in the settings and registered through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class AccountsFilterTest {

    /**
     * Destroyed in tearDown after each test; only the active-filter test passes it to
     * initRegistration.
     */
    private final SipPhone phone = new SipPhone();
    private Accounts accounts;

    @Before
    public void setUp() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        // The port stays in alice's stored domain, yet DOMAIN and USER_AT_DOMAIN still match her
        // on example.com.
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.com:5060"));
        writeSlot(settings, 1, data(EAccountType.Sip, "bob", "example.com",
                EAccountSetting.IsSMS, true, EAccountSetting.IsIMPresence, true, EAccountSetting.Hardwired, true));
        writeSlot(settings, 2, data(EAccountType.Xmpp, "alice", "example.com"));
        writeSlot(settings, 3, data(EAccountType.SmsApi, "sms", "example.com"));
        writeSlot(settings, 4, data(EAccountType.Sip, "dave", "other.org", EAccountSetting.Enabled, false));
        accounts = TestAccounts.create(settings);
    }

    @After
    public void tearDown() {
        phone.destroy();
    }

    /**
     * Ids of the accounts the filter lets through, in slot order.
     */
    private List<Integer> passing(IAccountsFilter filter) {
        List<Integer> res = new ArrayList<>();
        for (Account a : accounts.getAccounts(filter)) {
            res.add(a.getId());
        }
        return res;
    }

    /**
     * An ACTIVE filter needs the account Registered and having the matching feature. bob's IsSMS
     * puts him in ACTIVE_SMS beside the SMS API account, and his IsIMPresence puts him in
     * ACTIVE_IM beside the XMPP account. Hardwired drops him from ACTIVE_IM_NO_HARDWIRED.
     */
    @Test
    public void activeFiltersNeedRegistrationAndTheAccountsFeature() {
        accounts.initRegistration(phone, () -> true, false);
        // Four, not five: the disabled dave never registers.
        TestAccounts.await(() -> passing(a -> a.getState() == ERegistrationState.Registered).size() == 4);

        assertEquals(Arrays.asList(0, 1), passing(AccountsFilter.ACTIVE_SIP));
        assertEquals(Arrays.asList(2), passing(AccountsFilter.ACTIVE_XMPP));
        assertEquals(Arrays.asList(1, 3), passing(AccountsFilter.ACTIVE_SMS));
        assertEquals(Arrays.asList(1, 2), passing(AccountsFilter.ACTIVE_IM));
        assertEquals(Arrays.asList(2), passing(AccountsFilter.ACTIVE_IM_NO_HARDWIRED));
    }

    /**
     * Type, domain and user filters need no registration. ENABLED_SIP drops dave. USER_AT_DOMAIN
     * ignores case but skips the disabled dave, whom ALL_USER_AT_DOMAIN still finds.
     */
    @Test
    public void typeUserAtDomainDomainAndAndFilters() {
        assertEquals(Arrays.asList(0, 1, 4), passing(AccountsFilter.SIP));
        assertEquals(Arrays.asList(2), passing(AccountsFilter.XMPP));
        assertEquals(Arrays.asList(3), passing(AccountsFilter.SMSAPI));
        assertEquals(Arrays.asList(0, 1), passing(AccountsFilter.ENABLED_SIP));
        // not registered yet: nothing is active
        assertEquals(Collections.emptyList(), passing(AccountsFilter.ACTIVE_SIP));
        assertEquals(Collections.emptyList(), passing(AccountsFilter.ACTIVE_SMS));

        assertEquals(Arrays.asList(0), passing(AccountsFilter.USER_AT_DOMAIN("ALICE@example.com", EAccountType.Sip)));
        assertEquals(Arrays.asList(2), passing(AccountsFilter.USER_AT_DOMAIN("alice@example.com", EAccountType.Xmpp)));
        assertEquals(Collections.emptyList(), passing(AccountsFilter.USER_AT_DOMAIN("dave@other.org", EAccountType.Sip)));
        assertEquals(Arrays.asList(4), passing(AccountsFilter.ALL_USER_AT_DOMAIN("dave@other.org", EAccountType.Sip)));
        // DOMAIN ignores case and the port on alice's SIP domain, so it matches every account
        // except dave on other.org.
        assertEquals(Arrays.asList(0, 1, 2, 3), passing(AccountsFilter.DOMAIN("Example.com")));

        assertEquals(Arrays.asList(0, 1), passing(AndFilter.get(AccountsFilter.SIP, AccountsFilter.DOMAIN("example.com"))));
        // getAccount with a filter gives the passing account, here the only one, or null when none
        // passes.
        assertSame(accounts.getAccount(4), accounts.getAccount(AndFilter.get(AccountsFilter.SIP, AccountsFilter.DOMAIN("other.org"))));
        assertNull(accounts.getAccount(AndFilter.get(AccountsFilter.XMPP, AccountsFilter.DOMAIN("other.org"))));
    }
}
