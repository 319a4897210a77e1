package com.lanvino.common.controller.accounts.helpers;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.DialPlan;

import java.util.regex.PatternSyntaxException;

/**
 * Applies the dial plan of an account (its DialPlans rules) to a number.
 */
public final class DialPlanHelper {
    private DialPlanHelper() {
    }

    /**
     * The number as the account's first rule that matches it makes it: the rule's match is a
     * regular expression the whole number must match; its remove is taken off the start of the
     * number, then its add is put in front. With no matching rule the number is returned as it
     * is.
     */
    public static String applyDialPlan(String number, Account account) {
        if (number == null || account == null) {
            return number;
        }
        for (DialPlan rule : account.getData().getList(EAccountSetting.DialPlans, DialPlan.class)) {
            if (rule == null || rule.match == null || rule.match.isEmpty()) {
                continue;
            }
            boolean matches;
            try {
                matches = number.matches(rule.match);
            } catch (PatternSyntaxException e) {
                continue;
            }
            if (matches) {
                String result = number;
                if (rule.remove != null && !rule.remove.isEmpty() && result.startsWith(rule.remove)) {
                    result = result.substring(rule.remove.length());
                }
                return (rule.add != null ? rule.add : "") + result;
            }
        }
        return number;
    }
}
