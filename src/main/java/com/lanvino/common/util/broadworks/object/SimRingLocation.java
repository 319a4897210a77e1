/*
 * Holds one simultaneous ring address and whether answering there needs confirmation. The address
 * starts empty and the flag starts false. SimRingLocations clones each of these. The plain field
 * copy shares nothing mutable, since the fields are a String and a boolean.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * A number that rings together with the user's phones (Simultaneous Ring Personal).
 */
public class SimRingLocation implements Cloneable {
	private String address = "";
	private boolean answerConfirmationRequired;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}

	@Override
	public SimRingLocation clone() {
		try {
			SimRingLocation copy = (SimRingLocation) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
