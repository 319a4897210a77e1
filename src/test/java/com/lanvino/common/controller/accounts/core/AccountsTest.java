/*
 * Checks how Accounts builds its list from the settings' numbered account slots and keeps it in
 * step with later slot writes. It also checks how change observers hear of each added, updated or
 * removed account, and how accounts are created, updated, looked up and chosen as primary. Slots
 * are written with TestAccounts.writeSlot, either before a fresh Accounts is built or afterwards,
 * when each write reaches the live list as one AccountsChangeInfo. AccountData's typed setters and
 * getters are tested on their own, without any Accounts.
 */
package com.lanvino.common.controller.accounts.core;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The account list kept in the settings' account slots, its changes and look-ups. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class AccountsTest {

    private Settings settings;
    private Accounts accounts;
    /**
     * Every AccountsChangeInfo delivered to recorder, in order of arrival; JUnit gives each test a
     * new instance, so the list starts empty.
     */
    private final List<AccountsChangeInfo> changes = new ArrayList<>();
    /**
     * A single observer instance, so attaching it twice shows whether Accounts keeps duplicate
     * observers.
     */
    private final IAccountsChangeObserver recorder = changes::add;

    @Before
    public void setUp() {
        // a new application per test gives new Settings and empty preferences
        settings = Settings.get(RuntimeEnvironment.getApplication());
    }

    /**
     * Account ids in list order, for short comparisons such as [1, 3].
     */
    private static List<Integer> ids(List<Account> list) {
        List<Integer> res = new ArrayList<>();
        for (Account a : list) {
            res.add(a.getId());
        }
        return res;
    }

    /**
     * Slot writes made after Accounts exists become change reports. A new slot is added. The same
     * type, user and domain with another setting updates the Account object in place. Another user
     * in the slot replaces the account, with the removal and the addition in one report. Writing
     * null removes the account.
     */
    @Test
    public void provisionedSlotsAreAddedUpdatedAndRemovedAndEachChangeReachesObserversOnce() {
        writeSlot(settings, 3, data(EAccountType.Sip, "carol", "example.com"));
        accounts = TestAccounts.create(settings);
        accounts.attachChangeObserver(recorder);
        // Attached twice, yet each write below gives one entry in changes, so the second attach
        // adds no second delivery.
        accounts.attachChangeObserver(recorder);
        writeSlot(settings, 1, data(EAccountType.Xmpp, "bob", "example.com"));

        // The list follows slot order, 1 before 3, not the order in which the slots were written.
        assertEquals(Arrays.asList(1, 3), ids(accounts.getAccounts()));
        assertEquals(1, changes.size());
        assertEquals(Arrays.asList(1), ids(changes.get(0).getAddedAccounts()));
        assertFalse(changes.get(0).hasRemovedAccounts() || changes.get(0).hasUpdatedAccounts());

        // the same account (type, user, domain) with another setting is updated in place
        Account carol = accounts.getAccount(3);
        writeSlot(settings, 3, data(EAccountType.Sip, "carol", "example.com", EAccountSetting.Password, "pw2"));
        assertEquals(2, changes.size());
        assertTrue(changes.get(1).hasUpdatedAccounts());
        assertSame(carol, changes.get(1).getUpdatedAccounts().get(0));
        assertSame(carol, accounts.getAccount(3));
        assertEquals("pw2", carol.getStr(EAccountSetting.Password));

        // another account in the slot replaces it
        writeSlot(settings, 3, data(EAccountType.Sip, "dave", "example.com"));
        assertEquals(3, changes.size());
        assertSame(carol, changes.get(2).getRemovedAccounts().get(0));
        Account dave = accounts.getAccount(3);
        assertEquals(Arrays.asList(dave), changes.get(2).getAddedAccounts());
        assertEquals("dave", dave.getStr(EAccountSetting.UserName));

        writeSlot(settings, 3, null);
        assertEquals(4, changes.size());
        assertTrue(changes.get(3).hasRemovedAccounts());
        assertSame(dave, changes.get(3).getRemovedAccounts().get(0));
        assertEquals(Arrays.asList(1), ids(accounts.getAccounts()));

        // After detaching, the write to slot 0 adds no report and changes stays at 4.
        accounts.detachChangeObserver(recorder);
        writeSlot(settings, 0, data(EAccountType.Sip, "erin", "example.com"));
        assertEquals(4, changes.size());
    }

    /**
     * With MaxAccounts at 3 and slot 1 taken, createAccount fills slot 0, then slot 2, and then
     * returns null without a change report.
     */
    @Test
    public void createAccountTakesFirstFreeSlotAndFailsWhenFull() {
        settings.set(ESetting.MaxAccounts, 3);
        writeSlot(settings, 1, data(EAccountType.Sip, "b", "d"));
        accounts = TestAccounts.create(settings);
        accounts.attachChangeObserver(recorder);
        AccountTemplate template = new AccountTemplate("t");
        template.set(EAccountSetting.UserName, "new");
        template.set(EAccountSetting.Enabled, false);

        Account first = accounts.createAccount(template);
        Account second = accounts.createAccount(template);

        assertEquals(0, first.getId());
        assertEquals(2, second.getId());
        assertEquals(Arrays.asList(0, 1, 2), ids(accounts.getAccounts()));
        assertSame(first, changes.get(0).getAddedAccounts().get(0));
        // A second Accounts over the same settings reads slot 2 back, so createAccount wrote the
        // slot and did not only change the in-memory list.
        assertEquals("new", TestAccounts.create(settings).getAccount(2).getStr(EAccountSetting.UserName));
        assertNull(accounts.createAccount(template));
        // Two reports, one for each created account; the failed third call reports nothing.
        assertEquals(2, changes.size());
    }

    /**
     * updateAccount keeps the same Account object, reports it once as updated, and writes the
     * change through to the stored preferences.
     */
    @Test
    public void updateAccountIsStoredAndReportedOnTheSameAccount() {
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.com", EAccountSetting.Enabled, false));
        accounts = TestAccounts.create(settings);
        accounts.attachChangeObserver(recorder);
        Account alice = accounts.getAccount(0);

        accounts.updateAccount(alice, alice.getData().getTransaction().set(EAccountSetting.AccountName, "Work"));

        assertSame(alice, accounts.getAccount(0));
        assertEquals("Work", alice.getNickname());
        assertEquals(1, changes.size());
        assertEquals(Arrays.asList(alice), changes.get(0).getUpdatedAccounts());
        // stored: the settings read afresh from the preferences give the change
        settings.destroy();
        Settings reread = Settings.get(RuntimeEnvironment.getApplication());
        assertEquals("Work", TestAccounts.create(reread).getAccount(0).getNickname());
    }

    /**
     * AccountData keeps string values and converts them when read. "1" reads as true, "4" reads as
     * the int 4 and still as the string "4", and "tls" reads as ESipTransportType.TLS. Setting
     * null removes the key, after which the boolean reads false.
     */
    @Test
    public void accountSettingsConvertToTheAskedTypeAndAnUnsetOneLeavesTheAccount() {
        AccountData d = new AccountData(new AccountTemplate("empty"));
        d.set(EAccountSetting.Hardwired, "1");
        d.set(EAccountSetting.NewVMCount, "4");
        d.set(EAccountSetting.SipTransport, "tls");
        assertTrue(d.getBool(EAccountSetting.Hardwired));
        assertEquals(4, d.getInt(EAccountSetting.NewVMCount));
        assertEquals("4", d.getStr(EAccountSetting.NewVMCount));
        assertEquals(ESipTransportType.TLS, d.getEnum(EAccountSetting.SipTransport, ESipTransportType.class));

        d.set(EAccountSetting.Hardwired, null);
        assertFalse(d.getBool(EAccountSetting.Hardwired));
        assertFalse(d.getAccountSettings().containsKey(EAccountSetting.Hardwired));
        // A boolean setting refuses a string it cannot parse with IllegalArgumentException, and
        // afterwards still reads true.
        try {
            d.set(EAccountSetting.Enabled, "maybe");
            fail("a value that is no boolean is refused");
        } catch (IllegalArgumentException expected) {
            assertTrue(d.getBool(EAccountSetting.Enabled));
        }
    }

    @Test
    public void accountsAreFoundByIdentifierNicknameAndFilter() {
        writeSlot(settings, 2, data(EAccountType.Sip, "alice", "Example.com:5061"));
        writeSlot(settings, 5, data(EAccountType.Xmpp, "alice", "example.com"));
        accounts = TestAccounts.create(settings);
        Account sip = accounts.getAccount(2);

        assertEquals("alice@Example.com", sip.getIdentifier());
        assertSame(sip, accounts.getAccount("ALICE@example.COM"));
        assertNull(accounts.getAccount("alice@example.com:5061"));
        assertNull(accounts.getAccount((String) null));
        // Both accounts are named alice, and the slot 2 SIP account is returned; the nickname
        // match is case-sensitive, so "Alice" finds none.
        assertSame(sip, accounts.getAccountByNickname("alice"));
        assertNull(accounts.getAccountByNickname("Alice"));
        assertSame(accounts.getAccount(5), accounts.getAccount(a -> a.getType() == EAccountType.Xmpp));
        assertNull(accounts.getAccount(a -> a.getType() == EAccountType.SmsApi));
        assertNull(accounts.getAccount(7));
    }

    /**
     * The primary is the chosen account while it is enabled, else the first enabled SIP account,
     * else the first enabled account of any type, else null. Trace: s1 is disabled, so s2 comes
     * first. Choosing s3 gives s3, and choosing the disabled s1 falls back to s2.
     */
    @Test
    public void primaryAccountIsTheChosenEnabledOneElseFirstEnabledSipElseFirstEnabled() {
        writeSlot(settings, 0, data(EAccountType.Xmpp, "x", "d"));
        writeSlot(settings, 1, data(EAccountType.Sip, "s1", "d", EAccountSetting.Enabled, false));
        writeSlot(settings, 2, data(EAccountType.Sip, "s2", "d"));
        writeSlot(settings, 3, data(EAccountType.Sip, "s3", "d"));
        accounts = TestAccounts.create(settings);
        Account x = accounts.getAccount(0);
        Account s1 = accounts.getAccount(1);
        Account s2 = accounts.getAccount(2);
        Account s3 = accounts.getAccount(3);

        assertSame(s2, accounts.getPrimaryAccount());
        accounts.setPrimaryAccount(s3);
        assertSame(s3, accounts.getPrimaryAccount());
        accounts.setPrimaryAccount(s1); // disabled: not used
        assertSame(s2, accounts.getPrimaryAccount());

        // With s1 chosen but disabled, and s2 and s3 now disabled too, no SIP account qualifies,
        // so the XMPP account x is used; disabling x leaves none.
        accounts.updateAccount(s2, s2.getData().getTransaction().set(EAccountSetting.Enabled, false));
        accounts.updateAccount(s3, s3.getData().getTransaction().set(EAccountSetting.Enabled, false));
        assertSame(x, accounts.getPrimaryAccount());
        accounts.updateAccount(x, x.getData().getTransaction().set(EAccountSetting.Enabled, false));
        assertNull(accounts.getPrimaryAccount());
    }
}
