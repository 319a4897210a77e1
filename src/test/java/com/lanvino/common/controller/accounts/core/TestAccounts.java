package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.function.BooleanSupplier;

/**
 * Test helper: a fresh Accounts over the given settings (its constructor is package-private; the
 * Accounts.get singleton would outlive the test's application), and account slots written as
 * provisioning (AccountListProcessor.writeAccounts) writes them.
 */
public final class TestAccounts {
    private TestAccounts() {
    }

    public static Accounts create(Settings settings) {
        return new Accounts(settings);
    }

    /** Settings of an account of the type; pairs of setting and value follow. */
    public static AccountData data(EAccountType type, String user, String domain, Object... pairs) {
        AccountTemplate t = new AccountTemplate("test");
        t.setAccountType(type);
        t.set(EAccountSetting.UserName, user);
        t.set(EAccountSetting.Domain, domain);
        t.set(EAccountSetting.AccountName, user);
        for (int i = 0; i < pairs.length; i += 2) {
            t.set((EAccountSetting) pairs[i], pairs[i + 1]);
        }
        return new AccountData(t);
    }

    /** Writes the slot as provisioning does; null clears it. */
    public static void writeSlot(Settings settings, int slot, AccountData data) {
        settings.set(ESetting.valueOf("Account" + slot), data == null ? null : data.getAccountSettings());
    }

    /** Waits up to five seconds for the condition (SDK events come on the SDK's thread). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
