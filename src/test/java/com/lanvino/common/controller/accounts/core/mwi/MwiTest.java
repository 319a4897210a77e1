package com.lanvino.common.controller.accounts.core.mwi;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The count of new voicemail messages over the accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class MwiTest {

    @Test
    public void totalIsThePositiveCountsOfEnabledSipAccountsAndFollowsChanges() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        writeSlot(settings, 0, data(EAccountType.Sip, "a", "d", EAccountSetting.NewVMCount, 3));
        writeSlot(settings, 1, data(EAccountType.Sip, "b", "d", EAccountSetting.NewVMCount, -1));
        writeSlot(settings, 2, data(EAccountType.Sip, "c", "d", EAccountSetting.NewVMCount, 5, EAccountSetting.Enabled, false));
        writeSlot(settings, 3, data(EAccountType.Xmpp, "x", "d", EAccountSetting.NewVMCount, 7));
        Accounts accounts = TestAccounts.create(settings);

        TestObserver<Mwi.MessageCount> counts = new Mwi(accounts).getTotalCountOfNewMessagesObservableWithInitialValue().test();
        counts.assertValues(new Mwi.MessageCount(3));

        writeSlot(settings, 1, data(EAccountType.Sip, "b", "d", EAccountSetting.NewVMCount, 2));
        Account a = accounts.getAccount(0);
        accounts.updateAccount(a, a.getData().getTransaction().set(EAccountSetting.AccountName, "same count"));
        Account c = accounts.getAccount(2);
        accounts.updateAccount(c, c.getData().getTransaction().set(EAccountSetting.Enabled, true));

        counts.assertValues(new Mwi.MessageCount(3), new Mwi.MessageCount(5), new Mwi.MessageCount(10));
    }
}
