/*
 * Keeps the DirectoryDetails of one page in a mutable list that addDirectoryDetails appends to and
 * setDirectoryDetails replaces. clone gives the copy a new ArrayList of each item's clone, so
 * adding to or removing from one list leaves the other unchanged.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of one enterprise directory page.
 */
public class EnterpriseDirectory implements Cloneable {
	private List<DirectoryDetails> directoryDetails = new ArrayList<>();

	public List<DirectoryDetails> getDirectoryDetails() {
		return directoryDetails;
	}

	public void setDirectoryDetails(List<DirectoryDetails> directoryDetails) {
		this.directoryDetails = directoryDetails;
	}

	public void addDirectoryDetails(DirectoryDetails item) {
		// Throws NullPointerException if setDirectoryDetails has put null in place of the list.
		directoryDetails.add(item);
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public EnterpriseDirectory clone() {
		try {
			EnterpriseDirectory copy = (EnterpriseDirectory) super.clone();
			if (directoryDetails != null) {
				copy.directoryDetails = new ArrayList<>();
				for (DirectoryDetails item : directoryDetails) copy.directoryDetails.add(item.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
