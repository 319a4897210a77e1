/*
 * Holds one page of a paged directory result: where the page starts, how many records it holds,
 * how many exist in all, and the EnterpriseDirectory with the records. The three ints are plain
 * values. clone copies the nested directory through its own clone, so the copy gets a separate
 * list of cloned DirectoryDetails.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the enterprise directory (startIndex counts from 1).
 */
public class Enterprise implements Cloneable {
	private int startIndex;
	private int numberOfRecords;
	private int totalAvailableRecords;
	private EnterpriseDirectory enterpriseDirectory;

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	public int getTotalAvailableRecords() {
		return totalAvailableRecords;
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		this.totalAvailableRecords = totalAvailableRecords;
	}

	public EnterpriseDirectory getEnterpriseDirectory() {
		return enterpriseDirectory;
	}

	public void setEnterpriseDirectory(EnterpriseDirectory enterpriseDirectory) {
		this.enterpriseDirectory = enterpriseDirectory;
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public Enterprise clone() {
		try {
			Enterprise copy = (Enterprise) super.clone();
			// A null directory stays null in the copy, because super.clone already copied the null
			// reference.
			if (enterpriseDirectory != null) copy.enterpriseDirectory = enterpriseDirectory.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable; it turns the checked exception
			// into an error.
			throw new AssertionError(e);
		}
	}
}
