/*
 * Holds whether remote office is on and the number it uses. The number starts as an empty string.
 * Object.clone's field copy stands alone because the fields are a boolean and a String.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * XSI service Remote Office.
 */
public class RemoteOffice implements Cloneable {
	private boolean active;
	private String remoteOfficeNumber = "";

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getRemoteOfficeNumber() {
		return remoteOfficeNumber;
	}

	public void setRemoteOfficeNumber(String remoteOfficeNumber) {
		this.remoteOfficeNumber = remoteOfficeNumber;
	}

	@Override
	public RemoteOffice clone() {
		try {
			RemoteOffice copy = (RemoteOffice) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
