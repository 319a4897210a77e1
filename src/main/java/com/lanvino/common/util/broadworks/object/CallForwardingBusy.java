/*
 * Active flag and target number of Call Forwarding Busy, both sent by setCallForwardingBusy; new
 * objects start inactive with an empty number.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI service Call Forwarding Busy.
 */
public class CallForwardingBusy implements Cloneable {
	private boolean active;
	private String forwardToPhoneNumber = "";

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

	@Override
	public CallForwardingBusy clone() {
		try {
			// A field copy suffices since the String field is immutable.
			CallForwardingBusy copy = (CallForwardingBusy) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
