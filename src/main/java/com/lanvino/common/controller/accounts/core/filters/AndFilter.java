package com.lanvino.common.controller.accounts.core.filters;

/**
 * A filter that passes the accounts that every one of its filters passes.
 */
public final class AndFilter {

    private AndFilter() {
    }

    public static IAccountsFilter get(final IAccountsFilter... filters) {
        return account -> {
            for (IAccountsFilter filter : filters) {
                if (!filter.pass(account)) {
                    return false;
                }
            }
            return true;
        };
    }
}
