package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/**
 * The accounts of the application: look-up, changes, and observers of changes and registration
 * states.
 */
public interface IAccounts {

    /** All accounts, in the order of their slots (a new list). */
    List<Account> getAccounts();

    /** The accounts that the filter passes, in the order of their slots (a new list). */
    List<Account> getAccounts(IAccountsFilter filter);

    /** The first account that the filter passes, or null. */
    Account getAccount(IAccountsFilter filter);

    /** The account with the id (slot number), or null. */
    Account getAccount(int id);

    /** The account with the identifier (user@domain, case ignored), or null. */
    Account getAccount(String identifier);

    /** The account with the name (AccountName), or null. */
    Account getAccountByNickname(String nickname);

    /**
     * The account to use when none is named: the one last chosen with setPrimaryAccount while it
     * is enabled, otherwise the first enabled SIP account, otherwise the first enabled account;
     * null when no account is enabled.
     */
    Account getPrimaryAccount();

    void setPrimaryAccount(Account account);

    /**
     * Adds an account with the settings of the template in the first free slot, stores it and
     * registers it when it is enabled.
     *
     * @return the new account, or null when every slot is taken
     */
    Account createAccount(AccountTemplate template);

    /** Applies the transaction's changes to the account, stores it and tells the observers. */
    void updateAccount(Account account, AccountData.Transaction transaction);

    void attachChangeObserver(IAccountsChangeObserver observer);

    void detachChangeObserver(IAccountsChangeObserver observer);

    void attachStateObserver(IAccountsStateObserver observer);

    void detachStateObserver(IAccountsStateObserver observer);

    /**
     * Unregisters every account before the application ends.
     *
     * @param listener told once no account is registered any more, when that takes a while
     * @param force    true not to wait for the accounts to unregister
     * @return true when the application may end now (nothing to wait for, or forced); false when
     * the listener will be told later
     */
    boolean prepareShutdown(IAccountsShutdownReadyListener listener, boolean force);
}
