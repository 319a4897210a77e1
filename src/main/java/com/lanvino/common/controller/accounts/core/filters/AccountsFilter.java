package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * The common account filters. "Enabled" is the account's Enabled setting; "active" is enabled and
 * registered (Account.isActive).
 */
public final class AccountsFilter {

    private AccountsFilter() {
    }

    public static final IAccountsFilter ALL = account -> true;

    public static final IAccountsFilter SIP = account -> account.getType() == EAccountType.Sip;

    public static final IAccountsFilter XMPP = account -> account.getType() == EAccountType.Xmpp;

    public static final IAccountsFilter SMSAPI = account -> account.getType() == EAccountType.SmsApi;

    public static final IAccountsFilter ENABLED_SIP = account -> SIP.pass(account) && account.isEnabled();

    public static final IAccountsFilter ACTIVE_SIP = account -> SIP.pass(account) && account.isActive();

    public static final IAccountsFilter ACTIVE_XMPP = account -> XMPP.pass(account) && account.isActive();

    /** Active accounts that send SMS: SMS API accounts, and accounts with SMS turned on. */
    public static final IAccountsFilter ACTIVE_SMS = account -> account.isActive()
            && (account.getType() == EAccountType.SmsApi || account.getBool(EAccountSetting.IsSMS));

    /** Active accounts for IM: XMPP accounts, and SIP accounts with IM/presence turned on. */
    public static final IAccountsFilter ACTIVE_IM = account -> account.isActive()
            && (account.getType() == EAccountType.Xmpp
                || (account.getType() == EAccountType.Sip && account.getBool(EAccountSetting.IsIMPresence)));

    /** ACTIVE_IM without the hardwired accounts. */
    public static final IAccountsFilter ACTIVE_IM_NO_HARDWIRED = account -> ACTIVE_IM.pass(account)
            && !account.getBool(EAccountSetting.Hardwired);

    /**
     * Enabled accounts of the given type whose user@domain is the given one (the domain without
     * its port; case is ignored).
     */
    public static IAccountsFilter USER_AT_DOMAIN(final String userAtDomain, final EAccountType type) {
        final IAccountsFilter all = ALL_USER_AT_DOMAIN(userAtDomain, type);
        return account -> account.isEnabled() && all.pass(account);
    }

    /**
     * Accounts of the given type whose user@domain is the given one, enabled or not.
     */
    public static IAccountsFilter ALL_USER_AT_DOMAIN(final String userAtDomain, final EAccountType type) {
        return account -> account.getType() == type && userAtDomain != null
                && userAtDomain.equalsIgnoreCase(account.getStr(EAccountSetting.UserName) + "@"
                        + domainWithoutPort(account.getStr(EAccountSetting.Domain)));
    }

    /**
     * Accounts whose domain, without its port, is the given one (case is ignored).
     */
    public static IAccountsFilter DOMAIN(final String domain) {
        return account -> domain != null
                && domain.equalsIgnoreCase(domainWithoutPort(account.getStr(EAccountSetting.Domain)));
    }

    private static String domainWithoutPort(String domain) {
        int colon = domain.indexOf(':');
        return colon == -1 ? domain : domain.substring(0, colon);
    }
}
