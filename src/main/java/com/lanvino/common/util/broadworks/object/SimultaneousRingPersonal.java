/*
 * Holds the simultaneous ring state: the active flag, the incoming-calls text kept as received,
 * and a SimRingLocations that stays null until set. clone copies the flag and string by field copy
 * and replaces the locations with their own clone, giving the copy a separate list and items.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * XSI service Simultaneous Ring Personal; incomingCalls is the text the server sent.
 */
public class SimultaneousRingPersonal implements Cloneable {
	private boolean active;
	private String incomingCalls = "";
	private SimRingLocations simRingLocations;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getIncomingCalls() {
		return incomingCalls;
	}

	public void setIncomingCalls(String incomingCalls) {
		this.incomingCalls = incomingCalls;
	}

	public SimRingLocations getSimRingLocations() {
		return simRingLocations;
	}

	public void setSimRingLocations(SimRingLocations simRingLocations) {
		this.simRingLocations = simRingLocations;
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public SimultaneousRingPersonal clone() {
		try {
			SimultaneousRingPersonal copy = (SimultaneousRingPersonal) super.clone();
			// Without this the copy would share the SimRingLocations object, so a location added
			// to one would show in both.
			if (simRingLocations != null) copy.simRingLocations = simRingLocations.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
