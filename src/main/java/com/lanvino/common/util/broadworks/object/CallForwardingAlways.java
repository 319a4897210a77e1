/*
 * Mutable state of Call Forwarding Always; setCallForwardingAlways sends all three fields, and a
 * new object is inactive with an empty number.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI service Call Forwarding Always.
 */
public class CallForwardingAlways implements Cloneable {
	private boolean active;
	private String forwardToPhoneNumber = "";
	private boolean ringSplash;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getForwardToPhoneNumber() {
		return forwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
		this.forwardToPhoneNumber = forwardToPhoneNumber;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}

	@Override
	public CallForwardingAlways clone() {
		try {
			// A field copy is enough: the only reference field is an immutable String.
			CallForwardingAlways copy = (CallForwardingAlways) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
