/*
 * Holds one location's URI, phone number, description and active flag. The strings start empty and
 * active starts false. Locations clones each of these. The plain Object.clone copy shares nothing
 * that can change, since the fields are strings and a boolean.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * A BroadWorks Anywhere location as listed in BroadWorksAnywhere.
 */
public class Location implements Cloneable {
	private String locationUri = "";
	private String phoneNumber = "";
	private boolean active;
	private String description = "";

	public String getLocationUri() {
		return locationUri;
	}

	public void setLocationUri(String locationUri) {
		this.locationUri = locationUri;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Location clone() {
		try {
			Location copy = (Location) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
