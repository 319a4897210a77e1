/*
 * Keeps SimRingLocation items in a mutable ArrayList, added one at a time or replaced whole
 * through setSimRingLocations. clone builds a new list of each item's clone, so the copy's list
 * and items are independent of the source.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations of Simultaneous Ring Personal.
 */
public class SimRingLocations implements Cloneable {
	private List<SimRingLocation> simRingLocations = new ArrayList<>();

	public List<SimRingLocation> getSimRingLocations() {
		return simRingLocations;
	}

	public void setSimRingLocations(List<SimRingLocation> simRingLocations) {
		this.simRingLocations = simRingLocations;
	}

	public void addSimRingLocation(SimRingLocation item) {
		simRingLocations.add(item);
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public SimRingLocations clone() {
		try {
			SimRingLocations copy = (SimRingLocations) super.clone();
			// A null list stays null in the copy, since super.clone already copied the reference.
			if (simRingLocations != null) {
				copy.simRingLocations = new ArrayList<>();
				for (SimRingLocation item : simRingLocations) copy.simRingLocations.add(item.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
