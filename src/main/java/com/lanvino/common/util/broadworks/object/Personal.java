/*
 * Holds one page of personal directory entries: the page's start index, its record count, the
 * total available, and the Entry objects in a mutable list. addEntry appends to that list, and
 * setEntries swaps it out. clone copies the counts as they are and gives the copy a new list of
 * Entry clones, so edits to one page's entries never reach the other.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the personal directory.
 */
public class Personal implements Cloneable {
	private int startIndex;
	private int numberOfRecords;
	private int totalAvailableRecords;
	private List<Entry> entries = new ArrayList<>();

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

	public List<Entry> getEntries() {
		return entries;
	}

	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}

	public void addEntry(Entry item) {
		entries.add(item);
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public Personal clone() {
		try {
			Personal copy = (Personal) super.clone();
			if (entries != null) {
				copy.entries = new ArrayList<>();
				// A null element in the list would throw NullPointerException at item.clone().
				for (Entry item : entries) copy.entries.add(item.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
