/*
 * Builds and parses buddy keys of the form prefix|account|imAddress, where the prefix names the
 * account type and the account is a user@domain value or NO_ACCOUNT_ID. Keys are built either from
 * a Buddy, whose account is looked up through BriaGraph, or from explicit parts. They are read
 * back one field at a time by splitting on the small separator. Sets of keys are packed into one
 * string joined by the big separator, sorted so that equal sets give equal strings.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.messagingandpresence.AccountExtKt;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.xmpp.BareJid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BuddyKeyUtils {

	private static final String TAG = "BuddyKeyUtils";

	public static final String SIP_PREFIX = "SIP";
	public static final String XMPP_PREFIX = "XMPP";
	public static final String SMSAPI_PREFIX = "SmsApi";

	public static final String BIG_SEPARATOR = "$";
	/**
	 * Both separators are regex metacharacters, so String.split needs these escaped forms rather
	 * than the plain separators.
	 */
	public static final String REGEX_BIG_SEPARATOR = "\\" + BIG_SEPARATOR;
	public static final String SMALL_SEPARATOR = "|";
	public static final String REGEX_SMALL_SEPARATOR = "\\" + SMALL_SEPARATOR;
	public static final String NO_ACCOUNT = "NO_ACCOUNT_ID";

	/**
	 * Sorts before joining so the result does not depend on set iteration order, e.g. {b, a} gives
	 * a$b, and an empty set gives an empty string.
	 */
	public static String getStringFromBuddyKeys(Set<String> buddyKeys) {
		ArrayList<String> buddyKeysList = new ArrayList<>(buddyKeys);
		Collections.sort(buddyKeysList);
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < buddyKeysList.size(); i++) {
			builder.append(buddyKeysList.get(i));
			if (i < buddyKeys.size() - 1) {
				builder.append(BIG_SEPARATOR);
			}
		}
		return builder.toString();
	}

	public static Set<String> getBuddyKeysFromString(String input) {
		return new HashSet<>(Arrays.asList(input.split(REGEX_BIG_SEPARATOR)));
	}

	/**
	 * A SIP buddy takes the registered account for its server, and an XMPP buddy takes the account
	 * with its identifier. An unknown buddy type keeps an empty prefix, giving e.g.
	 * |NO_ACCOUNT_ID|address.
	 */
	public static String getNewBuddyKey(Buddy buddy) {
		String accountId = NO_ACCOUNT;
		String prefix = "";
		if (buddy instanceof SipBuddy) {
			SipBuddy sipBuddy = (SipBuddy)buddy;
			Optional<Account> account = BriaGraph.INSTANCE.getSipBuddyAccounts().findRegisteredAccountForServer(sipBuddy.getKey().getServer());
			if (account.getHasValue()) {
				accountId = AccountExtKt.getUserAtDomain(account.getValue());
			}
			prefix = SIP_PREFIX;
		} else if (buddy instanceof XmppBuddy) {
			XmppBuddy xmppBuddy = (XmppBuddy)buddy;
			Account account = BriaGraph.INSTANCE.getAccounts().getAccount(xmppBuddy.getKey().getAccountIdentifier());
			if (account != null) {
				accountId = AccountExtKt.getUserAtDomain(account);
			}
			prefix = XMPP_PREFIX;
		} else {
			CrashInDebug.with(TAG, "Unknown buddy: " + buddy);
		}
		return prefix + SMALL_SEPARATOR + accountId + SMALL_SEPARATOR + buddy.getImAddress();
	}

	public static String getNewBuddyKey(EAccountType type, String account, String imAddress) {
		String prefix;
		switch (type) {
			case Sip:
				prefix = SIP_PREFIX;
				break;
			case Xmpp:
				prefix = XMPP_PREFIX;
				break;
			case SmsApi:
				prefix = SMSAPI_PREFIX;
				break;
			default:
				prefix = "";
		}
		// Cuts at the first colon, so b@host:5222 becomes b@host.
		return prefix + SMALL_SEPARATOR + account + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(imAddress);
	}

	/**
	 * Returns the second field, or an empty string when the key has no small separator; split
	 * drops trailing empty fields, so SIP|| also gives an empty string.
	 */
	public static String getAccountFromNewBuddyKey(String key) {
		String[] ids = key.split(REGEX_SMALL_SEPARATOR);
		if (ids.length > 1) {
			return ids[1];
		}
		return "";
	}

	public static String getImAdressFromNewBuddyKey(String key) {
		String[] ids = key.split(REGEX_SMALL_SEPARATOR);
		if (ids.length >= 3) {
			return ids[2];
		}
		return null;
	}

	/**
	 * A key with fewer than two fields, or with a prefix that matches none of the three, including
	 * an empty prefix, returns null.
	 */
	public static EAccountType getAccountTypeFromBuddyKey(String key) {
		String[] ids = key.split(REGEX_SMALL_SEPARATOR);
		if (ids.length > 1) {
			String prefix = ids[0];
			switch (prefix) {
				case SIP_PREFIX:
					return EAccountType.Sip;
				case XMPP_PREFIX:
					return EAccountType.Xmpp;
				case SMSAPI_PREFIX:
					return EAccountType.SmsApi;
			}
		}
		return null;
	}

	/**
	 * Returns null for an empty key or an address that BareJid cannot parse. The account is
	 * matched as an XMPP user@domain, and without a match the identifier is unknown.
	 */
	public static XmppChatParticipantKey getXmppChatParticipantKeyFromBuddyKey(String buddyKey) {
		if (TextUtils.isEmpty(buddyKey)) {
			return null;
		}
		String imAddress = getImAdressFromNewBuddyKey(buddyKey);
		BareJid jid = BareJid.Companion.from(imAddress);
		if (jid == null) {
			return null;
		}
		String user = getAccountFromNewBuddyKey(buddyKey);
		Account account = BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.USER_AT_DOMAIN(user, EAccountType.Xmpp));
		String accountId = account != null ? account.getIdentifier() : "unknown";

		return new XmppChatParticipantKey(accountId, jid);
	}

}
