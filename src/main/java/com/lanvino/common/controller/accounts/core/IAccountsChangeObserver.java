package com.lanvino.common.controller.accounts.core;

/**
 * Told when accounts are added, removed or changed.
 */
public interface IAccountsChangeObserver {
    void onAccountsChanged(AccountsChangeInfo changes);
}
