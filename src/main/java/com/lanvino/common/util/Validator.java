package com.lanvino.common.util;

import android.telephony.PhoneNumberUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks and clean-ups of numbers, user names and addresses that the user dials or that arrive
 * from the network.
 */
public final class Validator {

	/** A SIP user part, optionally with a host (and port). */
	private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9\\-_.!~*'()&=+$,;?/%#]+(@[A-Za-z0-9\\-_.\\[\\]:]+)?");
	/** Digits, an optional leading '+', and the symbols a dialled number may hold. */
	private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9*#,;pPwW\\-(). /]*[0-9*#][0-9*#,;pPwW\\-(). /]*");
	private static final Pattern NUMERIC = Pattern.compile("\\+?[0-9]+");
	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])");
	private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}(%[A-Za-z0-9_.]+)?");
	private static final Pattern PORT = Pattern.compile("[0-9]{1,5}");
	/** Visual separators in phone numbers. */
	private static final Pattern SEPARATORS = Pattern.compile("[\\-() ./]");
	private static final Pattern NON_DIGITS = Pattern.compile("[^0-9]");

	private Validator() {
	}

	public static boolean isValidUserName(String userName) {
		return userName != null && USER_NAME.matcher(userName).matches();
	}

	public static boolean isValidPhoneNumber(String number) {
		return number != null && PHONE_NUMBER.matcher(number).matches();
	}

	/** Digits only, with an optional leading '+'. */
	public static boolean isNumeric(String text) {
		return text != null && NUMERIC.matcher(text).matches();
	}

	/** Whether the text contains letters (e.g. a user id rather than a number). */
	public static boolean containsCharacters(String text) {
		if (text == null) return false;
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i))) return true;
		}
		return false;
	}

	/** An IPv4 or IPv6 address (IPv6 also in brackets). */
	public static boolean isValidIpAddress(String address) {
		return address != null && (IPV4.matcher(address).matches() || isValidIpv6Address(address));
	}

	public static boolean isValidIpv6Address(String address) {
		if (address == null) return false;
		String a = address.startsWith("[") && address.endsWith("]") ? address.substring(1, address.length() - 1) : address;
		return a.contains(":") && IPV6.matcher(a).matches();
	}

	/** "ip:port", with an IPv6 address in brackets ("[ip]:port"). */
	public static boolean isValidIPAddressPortCombination(String address) {
		if (address == null) return false;
		int colon = address.lastIndexOf(':');
		if (colon <= 0) return false;
		String ip = address.substring(0, colon);
		String port = address.substring(colon + 1);
		if (!PORT.matcher(port).matches() || Integer.parseInt(port) > 65535) return false;
		if (ip.startsWith("[")) return ip.endsWith("]") && isValidIpv6Address(ip);
		return IPV4.matcher(ip).matches();
	}

	/** The number without visual separators ("-", "(", ")", " ", ".", "/"); null stays null. */
	public static String getSanitizedPhoneNumber(String number) {
		return number == null ? null : SEPARATORS.matcher(number).replaceAll("");
	}

	/** The digits of the number only. */
	public static String getNumericPhoneNumber(String number) {
		return number == null ? null : NON_DIGITS.matcher(number).replaceAll("");
	}

	/** The number formatted the way Metaswitch shows numbers (national format of the device's country). */
	public static String getMetaswitchFormattedNumber(String number) {
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted != null ? formatted : number;
	}

	/** Whether the number, without separators, is one of the emergency numbers. */
	public static boolean isEmergencyNumber(Collection<String> emergencyNumbers, String number) {
		if (emergencyNumbers == null || number == null) return false;
		return emergencyNumbers.contains(getSanitizedPhoneNumber(number).trim());
	}

	/** Whether a call intent has one of the accepted actions and URI schemes. */
	public static boolean isValidCallUriScheme(String action, String scheme, Set<?> actions, Set<?> schemes) {
		return action != null && scheme != null && actions.contains(action) && schemes.contains(scheme.toLowerCase(Locale.US));
	}

	/** An anonymous caller's address: its user part is "anonymous". */
	public static boolean isAnonymousAddress(String address) {
		if (address == null) return false;
		String user = address;
		if (user.startsWith("sip:") || user.startsWith("sips:")) user = user.substring(user.indexOf(':') + 1);
		int at = user.indexOf('@');
		if (at >= 0) user = user.substring(0, at);
		return "anonymous".equalsIgnoreCase(user.trim());
	}
}
