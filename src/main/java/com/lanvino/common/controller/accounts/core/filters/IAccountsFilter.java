package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

/**
 * Chooses accounts: pass returns true for the accounts to keep.
 */
public interface IAccountsFilter {
    boolean pass(Account account);
}
