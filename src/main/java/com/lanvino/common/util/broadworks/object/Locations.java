/*
 * Keeps Location objects in a mutable ArrayList, filled through addLocation or replaced whole
 * through setLocations. clone gives the copy its own new list of Location clones, so changing
 * either object's list or items leaves the other unchanged.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations of BroadWorks Anywhere.
 */
public class Locations implements Cloneable {
	private List<Location> locations = new ArrayList<>();

	public List<Location> getLocations() {
		return locations;
	}

	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}

	public void addLocation(Location item) {
		locations.add(item);
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public Locations clone() {
		try {
			Locations copy = (Locations) super.clone();
			if (locations != null) {
				copy.locations = new ArrayList<>();
				for (Location item : locations) copy.locations.add(item.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
