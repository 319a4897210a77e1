/*
 * Keeps voicemail counts for SIP accounts and a running total of new messages. The constructor
 * subscribes the accounts already registered, and the state observer subscribes each account that
 * becomes Registered later; subscribing attaches one shared handler to the account's SDK
 * message-waiting API and asks for the summary. The handler finds the account whose SDK account
 * sent the event and writes the summary into its settings in one update. Each accounts change
 * recomputes the total and pushes it into a behavior subject, which callers read through a
 * de-duplicated observable.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import android.content.Context;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipMwiApi;
import com.counterpath.sdk.handler.SipMwiHandler;
import com.counterpath.sdk.pb.SipMwi.SipMwiEvents;
import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Message waiting indication: each registered SIP account with MwiSubscription on subscribes to
 * its message summary, and each notification is written to the account's NewVMCount,
 * SavedVMCount and MwiWaitingMsg (the counts; -1 for both with the yes/no waiting text when the
 * server gives no counts; -2 for both when it gives no summary). The total is the count of new
 * messages over the enabled SIP accounts (the negative counts count as none).
 */
public class Mwi {

    /** A count of messages. */
    public static class MessageCount {
        private final int mCount;

        public MessageCount(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }

        /**
         * Equality by count lets distinctUntilChanged drop a total that repeats, so 3 followed by
         * 3 reaches subscribers once.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof MessageCount && ((MessageCount) o).mCount == mCount;
        }

        @Override
        public int hashCode() {
            return mCount;
        }

        @Override
        public String toString() {
            return "MessageCount [" + mCount + "]";
        }
    }

    private final IAccounts mAccounts;
    private final Context mContext;
    /**
     * Holds the latest total, so a new subscriber gets it at once; toSerialized makes onNext calls
     * from more than one thread arrive one at a time.
     */
    private final Subject<MessageCount> mTotalCountOfNewMessages;

    private final IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
        @Override
        public void onAccountsChanged(AccountsChangeInfo changes) {
            // The total is recounted in full over the accounts on each change; the contents of the
            // change are not used.
            mTotalCountOfNewMessages.onNext(countNewMessages());
        }
    };

    private final IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(Account account, ERegistrationState state) {
            // Only Registered subscribes; other states leave any subscription as it is. Accounts
            // without a SipAccount in their Sip channel data reach subscribe too and stop there.
            if (state == ERegistrationState.Registered) {
                subscribe(account);
            }
        }

        @Override
        public void onChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId channel,
                                          IRegistrationChannelState state) {
        }
    };

    private final SipMwiHandler mMwiHandler = new SipMwiHandler() {
        @Override
        public void onMessageWaiting(SipMwiApi api, SipMwiEvents.MessageWaitingEvent evt) {
            // Matches by identity: each account whose SDK account is the very object behind the
            // API that sent the event gets the update.
            for (Account account : mAccounts.getAccounts(AccountsFilter.SIP)) {
                if (sdkAccountOf(account) == api.getAccount()) {
                    update(account, evt);
                }
            }
        }
    };

    public Mwi(IAccounts accounts, Context context) {
        mAccounts = accounts;
        mContext = context;
        // The subject is created before the observers are attached, because the change observer
        // pushes into it; its first value is the total already stored in the settings.
        mTotalCountOfNewMessages = BehaviorSubject.createDefault(countNewMessages()).toSerialized();
        mAccounts.attachChangeObserver(mAccountsChangeObserver);
        mAccounts.attachStateObserver(mAccountsStateObserver);
        // Accounts registered before this object existed get no Registered event from the state
        // observer, so they are subscribed here.
        for (Account account : mAccounts.getAccounts(AccountsFilter.ENABLED_SIP)) {
            if (account.getState() == ERegistrationState.Registered) {
                subscribe(account);
            }
        }
    }

    /**
     * The total count of new messages: the current count at once, then each change of it.
     */
    public Observable<MessageCount> getTotalCountOfNewMessagesObservableWithInitialValue() {
        return mTotalCountOfNewMessages.distinctUntilChanged();
    }

    private MessageCount countNewMessages() {
        int total = 0;
        for (Account account : mAccounts.getAccounts(AccountsFilter.ENABLED_SIP)) {
            // The markers -1 and -2 count as zero: NewVMCount values 3, -1 and 2 give a total of
            // 5.
            total += Math.max(0, account.getInt(EAccountSetting.NewVMCount));
        }
        return new MessageCount(total);
    }

    private void subscribe(Account account) {
        SipAccount sdkAccount = sdkAccountOf(account);
        // Returns without subscribing while the account has no SDK account or its MwiSubscription
        // setting is off.
        if (sdkAccount == null || !account.getBool(EAccountSetting.MwiSubscription)) {
            return;
        }
        SipMwiApi api = SipMwiApi.get(sdkAccount);
        // subscribe runs on every Registered event, so the handler is added to an API only once; a
        // second copy would handle each event twice.
        if (!api.getHandlers().contains(mMwiHandler)) {
            api.addHandler(mMwiHandler);
        }
        api.subscribe();
    }

    private void update(Account account, SipMwiEvents.MessageWaitingEvent evt) {
        int newCount = -2;
        int savedCount = -2;
        String waiting = "";
        // With a summary of waiting, 2 new and 5 saved, the settings become 2, 5 and the tYes
        // text; a summary without counts gives -1, -1 and the text; no summary keeps -2, -2 and
        // the empty text.
        if (evt.hasSummary()) {
            waiting = mContext.getString(evt.getMessagesWaiting() ? R.string.tYes : R.string.tNo);
            newCount = evt.hasVoiceMessageCounts() ? evt.getNewMessages() : -1;
            savedCount = evt.hasVoiceMessageCounts() ? evt.getSavedMessages() : -1;
        }
        // All three settings go in one transaction, so a single updateAccount call writes them
        // together.
        mAccounts.updateAccount(account, account.getData().getTransaction()
                .set(EAccountSetting.NewVMCount, newCount)
                .set(EAccountSetting.SavedVMCount, savedCount)
                .set(EAccountSetting.MwiWaitingMsg, waiting));
    }

    private static SipAccount sdkAccountOf(Account account) {
        // Reads the SipAccount kept as the Sip channel's SdkAccount; null when the account has no
        // Sip channel data or the value is not a SipAccount.
        Map<ERegistrationChannelData, Object> sip = account.getChannelData(ERegistrationChannel.Sip);
        return sip != null && sip.get(ERegistrationChannelData.SdkAccount) instanceof SipAccount
                ? (SipAccount) sip.get(ERegistrationChannelData.SdkAccount) : null;
    }
}
