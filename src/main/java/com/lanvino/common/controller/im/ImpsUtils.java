package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.Validator;

import java.util.Calendar;

public class ImpsUtils {
    
	private static final String LOG_TAG = "ImpsUtils";
	
	/** Extract domain from address.
	 * Example: 
	 *   user@host:port -> host:port
	 *   
	 * @return domain or "" if there was no domain present
	 */
	@Deprecated
	public static String getDomainFromAddress(String address) {
		return getDomainFromAddress(address, false);
	}
	
	/** Extract username from address.
	 * Example: 
	 *   user@host:port -> user
	 *   
	 * @return username or "" if there was no username present
	 */	
	@Deprecated
	public static String getUsernameFromAddress(String address) {
		return !TextUtils.isEmpty(address) && address.contains("@")
				? address.substring(0, address.indexOf("@"))
				: "";
	}
	
	@Deprecated
	public static String getDomainFromAddress(String address, boolean removePort) {
		// Returns "" when there is no "@" or nothing follows it, e.g. "user@".
		if (TextUtils.isEmpty(address) || !address.contains("@") || address.indexOf("@") + 1 >= address.length() ) {
			return "";
		} else {
			String domain = address.substring(address.indexOf("@") + 1, address.length());
			if ( removePort )
				domain = removePortFromDomain(domain);
			return domain;
		}
	}
	
	
	@Deprecated
	public static String removeDomainFromAddress(String address) {
		if (TextUtils.isEmpty(address) || !address.contains("@") ) {
			return address;
		} else {
			return address.substring(0, address.indexOf("@"));
		}
	}	

	/** Compose username and domain into full address.
	 * 
	 * @return username@domain
	 */
	@Deprecated
	public static String getAddressWithDomain(String username, String domain) {
		return String.format("%s@%s", removeDomainFromAddress(username), domain);
	}	
	
	
	/** Remove port, if present, from domain name.
	 * Example: 		 
	 *   host:5080 -> host;
	 *   host -> host
	 */
	@Deprecated
	public static String removePortFromDomain(String domain) {
		// Cuts everything from the first ":", so an IPv6 literal would also be truncated. Null
		// passes through unchanged.
		return domain != null && domain.contains(":") ? domain.substring(0, domain.indexOf(":")) : domain; 
	}
	
	/**
	 * Drops everything up to and including the first "sip:", plus a trailing ">", e.g. "<sip:a@b>"
	 * becomes "a@b".
	 */
	public static String cleanupUri(String uri){
		uri = uri.trim();
		if(uri.contains("sip:")){
			int prefLength = "sip:".length();
			uri = uri.substring(uri.indexOf("sip:") + prefLength, uri.length());
		}
		if(uri.endsWith(">")){
			uri = uri.substring(0, uri.lastIndexOf(">"));
		}
		return uri;
	}

	public static String removeExtraStrFromAddress(String address){
		
		// Keeps only the digits after "+", e.g. "tel:+15551234" becomes "15551234".
		if(address.startsWith("<tel:+") || address.startsWith("tel:+")){
			int phoneIndex = address.indexOf("+") + 1;
			if(address.endsWith(">"))
				address = address.substring(0, address.length() - 1);
	    	if(phoneIndex>0)
	    		address = (String) address.subSequence(phoneIndex, address.length());		
		}

		return address;
	}
	
	
	


	/**
	 * A ";user=phone" parameter is removed before sanitizing, which assumes a ";" is present.
	 */
	public static String getSanitizedSMSNumber(PhoneNumber pn, Account acc){
		String phoneNumber = pn.getNumber();

		if(phoneNumber.contains("user=phone")){	// what if we have a SIP buddy with user=phone key?
			phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(";"));
		}

		// SIP and custom IM addresses don't need the number to be formatted.
		if(pn.getSubType() != PhoneNumber.SOFTPHONE_CODE && pn.getMainType() != PhoneNumber.MainType.SIP_ADDRESS
				&& pn.getMainType() != PhoneNumber.MainType.IM_CUSTOM)
			phoneNumber = Validator.getSanitizedPhoneNumber(phoneNumber);

		// Make sure phone number contains domain
		if (!phoneNumber.contains("@")) {
			// Numbers without an "@" get the account's Domain setting appended, e.g.
			// "5551234@domain".
			phoneNumber = String.format("%s@%s", phoneNumber, acc.getStr(EAccountSetting.Domain));
		}
		return phoneNumber;
	}

	
	/**
	 * Returns the local midnight at the start of the day containing the timestamp.
	 */
	public static long getLocalMidnightTime(long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	
	/**
	 * Two numbers match when their last seven characters are equal, e.g. "+15551234567" and
	 * "5551234567". Numbers shorter than seven characters never match.
	 */
	public static boolean isSameSMSNumber(String number, String candidate){
		
		if(number.length() < 7 || candidate.length() < 7){
			return false;
		}
		//compare numbers
		return number.substring(number.length() - 7).equals(candidate.substring(candidate.length() - 7));
	}
	
	/**
	 * Convert a string to a format that does not have exact characters, just debug tracing
	 *
	 * @param text Could be private text string
	 * @return printable string for entire string
	 */
	public static String privateStringToLogFormat(String text) {
		// Only the first character is revealed, e.g. "secret" becomes "'s*'".
		if (text != null && !text.isEmpty()) {
			return "'" + text.charAt(0) + "*'";
		} else {
			return "***EMPTY***";
		}
	}
}
