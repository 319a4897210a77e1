package com.lanvino.common.controller.im;

/**
 * An address "user@domain" split at its first '@'; without one, all of it is the Address and the
 * Domain is empty.
 */
public class SplittedAddress {
	public final String Address;
	public final String Domain;

	public SplittedAddress(String address) {
		int at = address.indexOf('@');
		if (at < 0) {
			Address = address;
			Domain = "";
		} else {
			Address = address.substring(0, at);
			Domain = address.substring(at + 1);
		}
	}
}
