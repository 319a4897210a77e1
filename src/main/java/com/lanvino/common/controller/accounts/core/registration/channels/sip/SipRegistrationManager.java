/*
 * Drives the Sip channel of one account through an SDK SipAccount. register builds the SDK account
 * on first use from the account's settings, stores it as channel data, reports Created and enables
 * it; later calls only enable it again. Status events from the SDK arrive at the handler, which
 * maps them to channel states and the overall state. unregister disables the SDK account but keeps
 * it, while destroy releases it, reports Deleted and drops the channel.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;

/**
 * Registers a SIP account through an SDK SipAccount (the Sip channel).
 */
public class SipRegistrationManager extends AbstractRegistrationManager {
    private static final String TAG = "SipRegistrationManager";

    private final SipPhone mPhone;
    private final AccountData mData;
    /**
     * Null until the first register and again after destroy; it is read and written only inside
     * the synchronized methods.
     */
    private SipAccount mSipAccount;

    private final SipAccountHandler mHandler = new SipAccountHandler() {
        @Override
        public void onAccountStatusChanged(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent evt) {
            // The channel state is recorded and reported on every event, while setState tells the
            // listener only when the mapped overall state differs: two Registered events give two
            // channel reports but one overall report.
            ESipRegistrationState state = toState(evt.getAccountStatus());
            AccountsLog.d(TAG, "SIP account " + account.getUserAtDomain() + ": " + state
                    + " (" + evt.getSignalingStatusCode() + ")");
            setChannelState(ERegistrationChannel.Sip, state);
            setState(state.getState());
        }
    };

    public SipRegistrationManager(SipPhone phone, AccountData data, IListener listener) {
        super(listener);
        mPhone = phone;
        mData = data;
    }

    @Override
    public synchronized void register() {
        // Settings are read once, at the first register; a change of settings after that does not
        // reach this SDK account.
        if (mSipAccount == null) {
            Account.AccountSettings settings = new Account.AccountSettings();
            settings.setUsername(mData.getStr(EAccountSetting.UserName));
            settings.setDomain(mData.getStr(EAccountSetting.Domain));
            settings.setPassword(mData.getStr(EAccountSetting.Password));
            settings.setDisplayName(mData.getStr(EAccountSetting.DisplayName));
            mSipAccount = new SipAccount(mPhone);
            mSipAccount.configure(settings);
            mSipAccount.addHandler(mHandler);
            // The SDK account is stored before Created is reported, so it is already in the
            // channel data when the listener hears of the channel.
            setChannelData(ERegistrationChannel.Sip, ERegistrationChannelData.SdkAccount, mSipAccount);
            setChannelState(ERegistrationChannel.Sip, ESipRegistrationState.Created);
        }
        mSipAccount.enable();
    }

    @Override
    public synchronized void unregister() {
        // Disabling is skipped when the SDK already reports the account as Unregistered.
        if (mSipAccount != null && mSipAccount.getStatus() != Account.AccountStatus.Unregistered) {
            mSipAccount.disable();
        }
    }

    @Override
    public synchronized void destroy() {
        if (mSipAccount == null) {
            return;
        }
        // The handler comes off first, so later events of the SDK account no longer reach this
        // manager.
        mSipAccount.removeHandler(mHandler);
        mSipAccount.destroy();
        mSipAccount = null;
        // Deleted is reported while the channel still exists, then the channel and its data are
        // dropped; the overall Unregistered is reported only when the state was something else.
        setChannelState(ERegistrationChannel.Sip, ESipRegistrationState.Deleted);
        removeChannel(ERegistrationChannel.Sip);
        setState(ESipRegistrationState.Deleted.getState());
    }

    private static ESipRegistrationState toState(Account.AccountStatus status) {
        switch (status) {
            case Registering:
                return ESipRegistrationState.Registering;
            case Registered:
                return ESipRegistrationState.Registered;
            case Unregistering:
                return ESipRegistrationState.Unregistering;
            case Unregistered:
                return ESipRegistrationState.Unregistered;
            default:
                // Every other status maps to RegistrationFailed; Created never comes from the SDK,
                // only from register.
                return ESipRegistrationState.RegistrationFailed;
        }
    }
}
