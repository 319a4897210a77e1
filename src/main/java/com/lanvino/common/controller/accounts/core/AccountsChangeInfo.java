/*
 * Describes one change of the account list for the change observers, as three lists of added,
 * removed and updated accounts.
 */
package com.lanvino.common.controller.accounts.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One change of the account list: the accounts added, removed and updated by it.
 */
public class AccountsChangeInfo {
    private final List<Account> mAddedAccounts;
    private final List<Account> mRemovedAccounts;
    private final List<Account> mUpdatedAccounts;

    public AccountsChangeInfo(List<Account> addedAccounts, List<Account> removedAccounts,
                              List<Account> updatedAccounts) {
        // Each list is copied and wrapped, so a change info cannot be changed after it is made,
        // even when the caller goes on changing the lists it passed in.
        mAddedAccounts = Collections.unmodifiableList(new ArrayList<>(addedAccounts));
        mRemovedAccounts = Collections.unmodifiableList(new ArrayList<>(removedAccounts));
        mUpdatedAccounts = Collections.unmodifiableList(new ArrayList<>(updatedAccounts));
    }

    public List<Account> getAddedAccounts() {
        return mAddedAccounts;
    }

    public List<Account> getRemovedAccounts() {
        return mRemovedAccounts;
    }

    public List<Account> getUpdatedAccounts() {
        return mUpdatedAccounts;
    }

    public boolean hasRemovedAccounts() {
        return !mRemovedAccounts.isEmpty();
    }

    public boolean hasUpdatedAccounts() {
        return !mUpdatedAccounts.isEmpty();
    }

    /**
     * Reload checks this to skip notifying when nothing differs.
     */
    public boolean isEmpty() {
        return mAddedAccounts.isEmpty() && mRemovedAccounts.isEmpty() && mUpdatedAccounts.isEmpty();
    }

    @Override
    public String toString() {
        // Gives only the three counts, not the accounts themselves.
        return "AccountsChangeInfo [added=" + mAddedAccounts.size() + ", removed=" + mRemovedAccounts.size()
                + ", updated=" + mUpdatedAccounts.size() + "]";
    }
}
