/*
 * Holds the BroadWorks Anywhere settings of a user: the click-to-dial alert flag, which is the one
 * value setBroadWorksAnywhere sends, and the locations.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * XSI service BroadWorks Anywhere: its locations.
 */
public class BroadWorksAnywhere implements Cloneable {
	private boolean alertAllLocationsForClickToDialCalls;
	/**
	 * Null until set; clone replaces it only when present.
	 */
	private Locations locations;

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return alertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
		this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
	}

	public Locations getLocations() {
		return locations;
	}

	public void setLocations(Locations locations) {
		this.locations = locations;
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public BroadWorksAnywhere clone() {
		try {
			BroadWorksAnywhere copy = (BroadWorksAnywhere) super.clone();
			if (locations != null) copy.locations = locations.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable; the unchecked AssertionError lets
			// clone drop the checked exception.
			throw new AssertionError(e);
		}
	}
}
