/*
 * Mutable state of Call Forwarding No Answer, all of it written by setCallForwardingNoAnswer.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI service Call Forwarding No Answer; numberOfRings is the text the server sent.
 */
public class CallForwardingNoAnswer implements Cloneable {
	private boolean active;
	private String forwardToPhoneNumber = "";
	/**
	 * Sent without conversion: "3" goes out as numberOfRings 3, and the default empty string gives
	 * an empty element.
	 */
	private String numberOfRings = "";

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

	public String getNumberOfRings() {
		return numberOfRings;
	}

	public void setNumberOfRings(String numberOfRings) {
		this.numberOfRings = numberOfRings;
	}

	@Override
	public CallForwardingNoAnswer clone() {
		try {
			// A field copy: the reference fields are immutable Strings.
			CallForwardingNoAnswer copy = (CallForwardingNoAnswer) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
