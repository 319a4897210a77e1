package com.lanvino.common.util;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;

/**
 * Helpers for SIP addresses ("user@domain[:port]", optionally as "sip:" URIs).
 */
public final class SipAddressUtils {

	private SipAddressUtils() {
	}

	/**
	 * The address of a SIP URI: "Name &lt;sip:user@domain;transport=tcp&gt;" gives "user@domain".
	 * Null stays null.
	 */
	public static String unSipify(String uri) {
		if (uri == null) return null;
		String address = uri.trim();
		int open = address.indexOf('<');
		if (open >= 0) {
			int close = address.indexOf('>', open);
			address = close > open ? address.substring(open + 1, close) : address.substring(open + 1);
		}
		if (address.regionMatches(true, 0, "sip:", 0, 4)) address = address.substring(4);
		else if (address.regionMatches(true, 0, "sips:", 0, 5)) address = address.substring(5);
		int params = address.indexOf(';');
		if (params >= 0) address = address.substring(0, params);
		return address;
	}

	/** The user part, before the '@'; an address without '@' is returned as it is. Null stays null. */
	public static String removeDomain(String address) {
		if (address == null) return null;
		int at = address.indexOf('@');
		return at >= 0 ? address.substring(0, at) : address;
	}

	/** The domain part, after the '@', or null if there is none. */
	public static String getDomain(String address) {
		if (address == null) return null;
		int at = address.indexOf('@');
		return at >= 0 ? address.substring(at + 1) : null;
	}

	/** The domain without ":port" ("[v6]:port" gives "[v6]"). Null stays null. */
	public static String removePort(String domain) {
		if (domain == null) return null;
		int colon = domain.lastIndexOf(':');
		if (colon < 0) return domain;
		if (domain.startsWith("[")) {
			int close = domain.indexOf(']');
			return close >= 0 ? domain.substring(0, close + 1) : domain;
		}
		// more than one ':' without brackets is a bare IPv6 address, which has no port
		return domain.indexOf(':') == colon ? domain.substring(0, colon) : domain;
	}

	/** "user@domain"; the user alone if the domain is empty or the user already has one. */
	public static String getAddress(String user, String domain) {
		return getAddress(user, domain, false);
	}

	/** The account's own address, "user@domain". */
	public static String getAddress(Account account) {
		return getAddress(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Domain));
	}

	/** As {@link #getAddress(String, String)}, with the "sip:" scheme in front if withScheme. */
	public static String getAddress(String user, String domain, boolean withScheme) {
		String address = user == null ? "" : user;
		if (domain != null && !domain.isEmpty() && address.indexOf('@') < 0) address = address + "@" + domain;
		return withScheme ? "sip:" + address : address;
	}

	/** Whether both are the same address: same user, and same domain where both have one. */
	public static boolean compare(String address1, String address2) {
		return compare(address1, address2, false);
	}

	/**
	 * As {@link #compare(String, String)}; with numbersOnly, only the user parts (numbers)
	 * are compared.
	 */
	public static boolean compare(String address1, String address2, boolean numbersOnly) {
		if (address1 == null || address2 == null) return address1 == null && address2 == null;
		String a1 = unSipify(address1);
		String a2 = unSipify(address2);
		if (!removeDomain(a1).equals(removeDomain(a2))) return false;
		if (numbersOnly) return true;
		String d1 = getDomain(a1);
		String d2 = getDomain(a2);
		return d1 == null || d2 == null || removePort(d1).equalsIgnoreCase(removePort(d2));
	}
}
