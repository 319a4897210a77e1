/*
 * Checks how Accounts registers the accounts in the settings' account slots through the SDK's
 * SipPhone, and which state reports reach an attached observer. Each test writes slots with
 * TestAccounts.writeSlot and builds a fresh Accounts over the same Settings. It attaches a
 * Recorder for one account id and calls initRegistration with a supplier that returns true or
 * false. The SDK reports states on its own thread, so the tests poll with TestAccounts.await until
 * the recorder holds a given number of some state, and only then assert on the recorded lists.
 */
package com.lanvino.common.controller.accounts.core;

import static com.lanvino.common.controller.accounts.core.TestAccounts.await;
import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Registration of the accounts through the SDK stand-in (com.counterpath.sdk), as Accounts drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class AccountRegistrationTest {

    /**
     * One phone per test: JUnit 4 makes a new instance of the test class for each test, and
     * tearDown destroys this one.
     */
    private final SipPhone phone = new SipPhone();
    /**
     * Read in setUp from the Robolectric application. Slots are written into it before Accounts is
     * created, and a later slot write reaches the live Accounts as a provisioning change, as the
     * enable/disable test shows.
     */
    private Settings settings;

    /** The state reports for one account, as they come (on the SDK's thread). */
    private static class Recorder implements IAccountsStateObserver {
        /**
         * Both callbacks drop reports for any other account id, so the lists hold one account's
         * history only.
         */
        final int accountId;
        /**
         * Synchronized because the callbacks add on the SDK's thread while the test thread reads
         * the lists in await and in the assertions.
         */
        final List<ERegistrationState> states = Collections.synchronizedList(new ArrayList<>());
        /**
         * Appended together with channels, so the same index in both lists gives one channel
         * report and the channel that sent it.
         */
        final List<IRegistrationChannelState> channelStates = Collections.synchronizedList(new ArrayList<>());
        final List<ERegistrationChannel> channels = Collections.synchronizedList(new ArrayList<>());
        /**
         * Holds the SDK account object that the channel held when it reported Created, one entry
         * per Created report. A later edit can put a different object in the channel data, so
         * reading the channel data afterwards would not give this one.
         */
        final List<Object> sdkAccountsWhenCreated = Collections.synchronizedList(new ArrayList<>());

        Recorder(int accountId) {
            this.accountId = accountId;
        }

        @Override
        public void onStateChanged(Account account, ERegistrationState state) {
            if (account.getId() == accountId) {
                states.add(state);
            }
        }

        @Override
        public void onChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId channel,
                                          IRegistrationChannelState state) {
            if (account.getId() != accountId) {
                return;
            }
            channels.add(channel.getChannel());
            channelStates.add(state);
            // The comparison is by identity against the enum constant. The channel data is read
            // here on the SDK's thread, and the SIP test later checks the user and password of the
            // object found.
            if (state == ESipRegistrationState.Created) {
                sdkAccountsWhenCreated.add(account.getChannelData(channel.getChannel()).get(ERegistrationChannelData.SdkAccount));
            }
        }

        /**
         * Counts under the list's own lock, because Collections.frequency iterates and a
         * synchronizedList must be locked while it is iterated. The SDK's thread may be adding at
         * the same time. For example, count(Registered) == 1 turns true once the first Registered
         * report has arrived.
         */
        int count(ERegistrationState state) {
            synchronized (states) {
                return Collections.frequency(states, state);
            }
        }
    }

    @Before
    public void setUp() {
        settings = Settings.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Runs after every test, including the unlicensed one whose phone never registers
        // anything.
        phone.destroy();
    }

    /**
     * With a supplier that returns false, initRegistration creates no channel for either slot.
     * Both accounts stay Unregistered and the XMPP account gets no SDK XmppAccount.
     */
    @Test
    public void unlicensedRegistersNoAccount() {
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.com"));
        writeSlot(settings, 1, data(EAccountType.Xmpp, "bob", "example.com"));
        Accounts accounts = TestAccounts.create(settings);

        // There is no await after this call, because no report from the SDK is expected.
        accounts.initRegistration(phone, () -> false, false);

        for (Account a : accounts.getAccounts()) {
            assertEquals(ERegistrationState.Unregistered, a.getState());
            assertFalse(a.channelExists(ERegistrationChannel.Sip) || a.channelExists(ERegistrationChannel.Xmpp));
        }
        assertNull(accounts.getAccount(1).getSdkXmppAccount());
    }

    /**
     * The three slots cover the cases initRegistration tells apart: an enabled SIP account that
     * goes through the SDK, a disabled SIP account that gets no channel, and an SMS API account
     * that is Registered without any channel.
     */
    @Test
    public void enabledSipAccountRegistersThroughTheSdkAndReportsEachState() {
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.com", EAccountSetting.Password, "secret"));
        writeSlot(settings, 1, data(EAccountType.Sip, "bob", "example.com", EAccountSetting.Enabled, false));
        writeSlot(settings, 2, data(EAccountType.SmsApi, "sms", "example.com"));
        Accounts accounts = TestAccounts.create(settings);
        Recorder recorder = new Recorder(0);
        accounts.attachStateObserver(recorder);
        Account alice = accounts.getAccount(0);

        accounts.initRegistration(phone, () -> true, false);
        // Waits for account 0's single Registered report; only after it are the recorded lists
        // complete for the checks below.
        await(() -> recorder.count(ERegistrationState.Registered) == 1);

        // The SIP channel reports Created, Registering and Registered in that order. The
        // account-level states skip Created, so three channel reports give two account states.
        assertEquals(Arrays.asList(ESipRegistrationState.Created, ESipRegistrationState.Registering,
                ESipRegistrationState.Registered), recorder.channelStates);
        assertEquals(Collections.nCopies(3, ERegistrationChannel.Sip), recorder.channels);
        assertEquals(Arrays.asList(ERegistrationState.Registering, ERegistrationState.Registered), recorder.states);
        // Index 0 is the only Created report. The SDK account there was built from slot 0's user,
        // domain and password.
        SipAccount sdkAccount = (SipAccount) recorder.sdkAccountsWhenCreated.get(0);
        assertEquals("alice@example.com", sdkAccount.getUserAtDomain());
        assertEquals("secret", sdkAccount.getSettings().getPassword());
        assertTrue(alice.isActive());
        assertSame(ESipRegistrationState.Registered, alice.getChannelState(ERegistrationChannel.Sip));
        // a channel the account does not have
        assertFalse(alice.channelExists(ERegistrationChannel.Xmpp));
        // Asking for a channel the account lacks still returns a state object whose state is
        // Unregistered, not null.
        assertEquals(ERegistrationState.Unregistered, alice.getChannelState(ERegistrationChannel.Xmpp).getState());

        assertEquals(ERegistrationState.Unregistered, accounts.getAccount(1).getState());
        assertFalse(accounts.getAccount(1).channelExists(ERegistrationChannel.Sip));
        // SMS API: registered at once, without a channel
        assertEquals(ERegistrationState.Registered, accounts.getAccount(2).getState());
        assertFalse(accounts.getAccount(2).channelExists(ERegistrationChannel.Sip));
    }

    /**
     * An XMPP account registers through an SDK XmppAccount, and XMPP operations become possible
     * only once it has registered.
     */
    @Test
    public void xmppAccountRegistersThroughTheSdkXmppAccount() {
        writeSlot(settings, 0, data(EAccountType.Xmpp, "bob", "example.com"));
        Accounts accounts = TestAccounts.create(settings);
        Recorder recorder = new Recorder(0);
        accounts.attachStateObserver(recorder);
        Account bob = accounts.getAccount(0);
        // Before initRegistration the account has no SDK account, so XMPP operations are refused.
        assertFalse(bob.canPerformXmppOperations());

        accounts.initRegistration(phone, () -> true, false);
        await(() -> recorder.count(ERegistrationState.Registered) == 1);

        assertTrue(bob.canPerformXmppOperations());
        XmppAccount sdkAccount = bob.getSdkXmppAccount();
        assertEquals("bob@example.com", sdkAccount.getJid());
        // The account's getter and its channel data hand out the same XmppAccount object.
        assertSame(sdkAccount, bob.getChannelData(ERegistrationChannel.Xmpp).get(ERegistrationChannelData.SdkAccount));
        // Only the last two channel states are compared, so the test leaves open what the XMPP
        // channel reports before Registering.
        List<IRegistrationChannelState> states = recorder.channelStates;
        assertEquals(Arrays.asList(EXmppRegistrationState.Registering, EXmppRegistrationState.Registered),
                states.subList(states.size() - 2, states.size()));
        assertFalse(recorder.channels.contains(ERegistrationChannel.Sip));
        assertFalse(bob.channelExists(ERegistrationChannel.Sip));
    }

    /**
     * Follows one account through three changes: provisioning disables it, updateAccount enables
     * it again, and a domain edit re-registers it with a new SDK account. Each await counts the
     * reports seen so far, for example 2 Registered after re-enabling and 3 after the edit.
     */
    @Test
    public void enablingDisablingAndAnEditDriveTheRegistration() {
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.com", EAccountSetting.Password, "old"));
        Accounts accounts = TestAccounts.create(settings);
        Recorder recorder = new Recorder(0);
        accounts.attachStateObserver(recorder);
        Account alice = accounts.getAccount(0);
        accounts.initRegistration(phone, () -> true, false);
        await(() -> recorder.count(ERegistrationState.Registered) == 1);

        // provisioning turns it off
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.com", EAccountSetting.Password, "old",
                EAccountSetting.Enabled, false));
        // The slot write alone drives the unregistering; the Account object stays the same
        // instance.
        await(() -> recorder.count(ERegistrationState.Unregistered) == 1);
        assertSame(alice, accounts.getAccount(0));

        // The transaction is taken from the account's own data and changes only Enabled; updating
        // through Accounts starts registration again.
        accounts.updateAccount(alice, alice.getData().getTransaction().set(EAccountSetting.Enabled, true));
        await(() -> recorder.count(ERegistrationState.Registered) == 2);
        // Kept so it can be compared with the SDK account that the channel holds after the domain
        // edit.
        Object firstSdkAccount = alice.getChannelData(ERegistrationChannel.Sip).get(ERegistrationChannelData.SdkAccount);

        accounts.updateAccount(alice, alice.getData().getTransaction().set(EAccountSetting.Domain, "other.org"));
        await(() -> recorder.count(ERegistrationState.Registered) == 3);

        // After the edit the channel holds a different SipAccount, built with the new domain.
        SipAccount newSdkAccount = (SipAccount) alice.getChannelData(ERegistrationChannel.Sip).get(ERegistrationChannelData.SdkAccount);
        assertNotSame(firstSdkAccount, newSdkAccount);
        assertEquals("other.org", newSdkAccount.getSettings().getDomain());
        // The full sequence has nine account states. The provisioned disable passes through
        // Unregistering, but the domain edit goes straight from Registered to Unregistered before
        // it registers again.
        assertEquals(Arrays.asList(
                ERegistrationState.Registering, ERegistrationState.Registered,
                ERegistrationState.Unregistering, ERegistrationState.Unregistered,
                ERegistrationState.Registering, ERegistrationState.Registered,
                ERegistrationState.Unregistered, ERegistrationState.Registering, ERegistrationState.Registered),
                recorder.states);
    }

    /**
     * prepareShutdown returns true when there is nothing to wait for, and false when registered
     * accounts must unregister first; in that case the callback runs once they have. Passing true
     * as the last argument makes it return true even while accounts are registered.
     */
    @Test
    public void prepareShutdownWaitsForRegisteredAccountsToUnregister() {
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.com"));
        writeSlot(settings, 1, data(EAccountType.Sip, "bob", "example.com"));
        AtomicInteger ready = new AtomicInteger();

        // nothing registered: nothing to wait for
        assertTrue(TestAccounts.create(settings).prepareShutdown(ready::incrementAndGet, false));

        Accounts accounts = TestAccounts.create(settings);
        accounts.initRegistration(phone, () -> true, false);
        // Both SIP accounts must be active before shutdown starts, so that prepareShutdown has
        // something to wait for.
        await(() -> accounts.getAccounts(Account::isActive).size() == 2);
        assertFalse(accounts.prepareShutdown(ready::incrementAndGet, false));
        // The callback arrives later on the SDK's thread. The exact check after the await shows
        // that it ran once in all, not once per account.
        await(() -> ready.get() >= 1);
        assertEquals(1, ready.get());
        for (Account a : accounts.getAccounts()) {
            assertEquals(ERegistrationState.Unregistered, a.getState());
        }

        Accounts forced = TestAccounts.create(settings);
        forced.initRegistration(phone, () -> true, false);
        await(() -> forced.getAccounts(Account::isActive).size() == 2);
        // Returns true although both accounts are registered. The callback is an empty lambda
        // because nothing is asserted about it here.
        assertTrue(forced.prepareShutdown(() -> { }, true));
    }
}
