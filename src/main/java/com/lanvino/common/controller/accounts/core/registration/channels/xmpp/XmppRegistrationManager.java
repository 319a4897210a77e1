/*
 * Drives the Xmpp channel of one account through an SDK XmppAccount. register builds the SDK
 * account on first use from the account's data, attaches the handler, stores it as channel data,
 * reports Unregistered and then enables it; later calls only enable it again. Connection events
 * reach the handler, which maps them to channel and overall states. unregister disconnects but
 * keeps the SDK account; destroy releases it and drops the channel.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp;

import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmppaccount;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.xmpp.XmppSdkAccountHasBeenCreatedKt;

/**
 * Registers (connects) an XMPP account through an SDK XmppAccount (the Xmpp channel).
 */
public class XmppRegistrationManager extends AbstractRegistrationManager {
    private static final String TAG = "XmppRegistrationManager";

    private final SipPhone mPhone;
    private final Account mAccount;
    private final AccountData mData;
    /**
     * Volatile because getXmppAccount reads it without the lock that the other methods hold.
     */
    private volatile XmppAccount mXmppAccount;

    private final XmppAccountHandler mHandler = new XmppAccountHandler() {
        @Override
        public void onAccountStatusChanged(XmppAccount account, Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent evt) {
            // The channel state is reported on every event; the overall state only when it
            // changes, so Connecting after Disconnected reports both but a repeated Connected
            // reports the overall state once.
            EXmppRegistrationState state = toState(evt.getAccountStatus());
            AccountsLog.d(TAG, "XMPP account " + account.getJid() + ": " + state);
            setChannelState(ERegistrationChannel.Xmpp, state);
            setState(state.getState());
        }
    };

    public XmppRegistrationManager(SipPhone phone, Account account, IListener listener) {
        super(listener);
        mPhone = phone;
        mAccount = account;
        // The data object is taken once here; register reads the settings from it at the first
        // call only.
        mData = account.getData();
    }

    /** The SDK account; null before the first registration and after destroy. */
    public XmppAccount getXmppAccount() {
        return mXmppAccount;
    }

    @Override
    public synchronized void register() {
        if (mXmppAccount == null) {
            Xmppaccount.XmppAccountSettings settings = new Xmppaccount.XmppAccountSettings();
            settings.setUsername(mData.getStr(EAccountSetting.UserName));
            settings.setDomain(mData.getStr(EAccountSetting.Domain));
            settings.setPassword(mData.getStr(EAccountSetting.Password));
            settings.setResource(mData.getStr(EAccountSetting.XmppResource));
            settings.setDisplayName(mData.getStr(EAccountSetting.DisplayName));
            // Built in a local variable and published to the field only after the handler is
            // attached, so getXmppAccount never returns an account without the handler.
            XmppAccount xmppAccount = new XmppAccount(mPhone, settings);
            xmppAccount.addHandler(mHandler);
            mXmppAccount = xmppAccount;
            setChannelData(ERegistrationChannel.Xmpp, ERegistrationChannelData.SdkAccount, xmppAccount);
            // The first channel state is Unregistered, since the channel has no created state of
            // its own.
            setChannelState(ERegistrationChannel.Xmpp, EXmppRegistrationState.Unregistered);
            // the program's graph (absent where a test builds the accounts alone) sets up file transfer on the account
            if (BriaGraph.application != null) XmppSdkAccountHasBeenCreatedKt.xmppSdkAccountHasBeenCreated(BriaGraph.INSTANCE.getAccounts(), mAccount.getIdentifier(),
                    xmppAccount, BriaGraph.INSTANCE.getFileTransfer(), BriaGraph.INSTANCE.getFileUpload());
        }
        mXmppAccount.enable();
    }

    @Override
    public synchronized void unregister() {
        // Disabling is skipped when the SDK already reports the account as Disconnected.
        if (mXmppAccount != null && mXmppAccount.getStatus() != Xmppaccount.XmppAccountStatus.Disconnected) {
            mXmppAccount.disable();
        }
    }

    @Override
    public synchronized void destroy() {
        // The field is copied once so that the whole teardown works on the same object.
        XmppAccount xmppAccount = mXmppAccount;
        if (xmppAccount == null) {
            return;
        }
        xmppAccount.removeHandler(mHandler);
        xmppAccount.destroy();
        mXmppAccount = null;
        // Unregistered is reported while the channel still exists, then the channel and its data
        // are dropped; the overall state is reported only if it was not already Unregistered.
        setChannelState(ERegistrationChannel.Xmpp, EXmppRegistrationState.Unregistered);
        removeChannel(ERegistrationChannel.Xmpp);
        setState(EXmppRegistrationState.Unregistered.getState());
    }

    private static EXmppRegistrationState toState(Xmppaccount.XmppAccountStatus status) {
        switch (status) {
            case Connecting:
                return EXmppRegistrationState.Registering;
            case Connected:
                return EXmppRegistrationState.Registered;
            case Disconnecting:
                return EXmppRegistrationState.Unregistering;
            case Disconnected:
                return EXmppRegistrationState.Unregistered;
            default:
                // Any status other than the four named ones maps to RegistrationFailed.
                return EXmppRegistrationState.RegistrationFailed;
        }
    }
}
