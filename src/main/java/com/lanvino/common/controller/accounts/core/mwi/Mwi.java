package com.lanvino.common.controller.accounts.core.mwi;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.settings.EAccountSetting;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Message waiting indication: the count of new voicemail messages over the enabled SIP accounts
 * (their NewVMCount; the negative counts, which stand for "unknown", count as none).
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
    private final Subject<MessageCount> mTotalCountOfNewMessages;

    private final IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
        @Override
        public void onAccountsChanged(AccountsChangeInfo changes) {
            mTotalCountOfNewMessages.onNext(countNewMessages());
        }
    };

    public Mwi(IAccounts accounts) {
        mAccounts = accounts;
        mTotalCountOfNewMessages = BehaviorSubject.createDefault(countNewMessages()).toSerialized();
        mAccounts.attachChangeObserver(mAccountsChangeObserver);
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
            total += Math.max(0, account.getInt(EAccountSetting.NewVMCount));
        }
        return new MessageCount(total);
    }
}
