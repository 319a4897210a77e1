/*
 * Active and ring-splash flags of Do Not Disturb, false in a new object, both sent by
 * setDoNotDisturb.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI service Do Not Disturb.
 */
public class DoNotDisturb implements Cloneable {
	private boolean active;
	private boolean ringSplash;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}

	@Override
	public DoNotDisturb clone() {
		try {
			// A field copy: the fields are booleans.
			DoNotDisturb copy = (DoNotDisturb) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
