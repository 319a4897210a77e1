/*
 * Runs XmppBuddies against a far end through a SipPhone, building the controller and its
 * collaborators directly from settings. One XMPP account registers, a buddy is added, and
 * TestAccounts.await polls until the roster holds it and then until its presence follows the far
 * end's change. Each step depends on the one before: no buddy can be added until the account
 * allows XMPP operations.
 */
package com.lanvino.common.controller.contacts.buddy;

import static com.lanvino.common.controller.accounts.core.TestAccounts.await;
import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;

import com.counterpath.sdk.FarEnd;
import com.counterpath.sdk.SipPhone;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.presence.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor;
import com.lanvino.common.xmpp.XmppRosterEventAggregator;
import com.lanvino.common.xmpp.XmppVCardEventAggregator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * XMPP buddies (behind the licence check, which the test passes for the registration): a buddy
 * added on a registered account joins the roster, and its presence follows the far end's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.lanvino.voip.ui.wizard.WizardActivityTest.TestApplication.class)
public class XmppBuddiesTest {

    /**
     * Created per test and destroyed after each, so registrations do not carry over.
     */
    private final SipPhone phone = new SipPhone();

    @After
    public void tearDown() {
        phone.destroy();
    }

    /**
     * Linear search by IM address; returns null until the roster holds the buddy.
     */
    private static XmppBuddy buddy(XmppBuddies buddies, String address) {
        for (XmppBuddy b : buddies.getAllBuddies()) {
            if (address.equals(b.getImAddress())) return b;
        }
        return null;
    }

    @Test
    public void anAddedBuddyJoinsTheRosterAndFollowsTheFarEndsPresence() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        writeSlot(settings, 0, data(EAccountType.Xmpp, "alice", "example.com"));
        Accounts accounts = TestAccounts.create(settings);
        XmppBuddies buddies = new XmppBuddies(RuntimeEnvironment.getApplication(), settings, accounts, new BuddyRequests(),
                new XmppRosterEventAggregator(accounts), new XmppVCardEventAggregator(accounts),
                new XmppBuddyNameFormatterHolder(settings), new SingleThreadScheduledAndLoggedExecutor());
        // The lambda answering true lets registration go ahead.
        accounts.initRegistration(phone, () -> true, false);
        Account alice = accounts.getAccount(0);
        // Adding a buddy needs XMPP operations available, so this wait comes first.
        await(alice::canPerformXmppOperations);

        assertEquals(AddNewXmppBuddyResult.OK, buddies.addXmppBuddy(alice, "bob@example.com", "Bob"));
        // The add returns OK at once, but the roster entry arrives later.
        await(() -> buddy(buddies, "bob@example.com") != null);

        FarEnd.setPresence("bob@example.com", 2, "at lunch");
        // The far end's status change must arrive as Away.
        await(() -> buddy(buddies, "bob@example.com").getPresence().getStatus() == EPresenceStatus.Away);
        // The display name given when adding is kept after the presence update.
        assertEquals("Bob", buddy(buddies, "bob@example.com").getDisplayName());
        buddies.shutdown();
    }
}
