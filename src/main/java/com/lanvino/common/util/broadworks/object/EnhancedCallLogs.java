/*
 * A page of enhanced call logs: startIndex and numberOfRecords describe the page, and three lists
 * hold its entries per call direction. No method of BroadWorksConnectionManager returns or sends
 * this type.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the enhanced XSI call logs: placed, received and missed calls.
 */
public class EnhancedCallLogs implements Cloneable {
	/**
	 * Zero until set; this class does not tie either count to the sizes of the lists.
	 */
	private int startIndex;
	private int numberOfRecords;
	/**
	 * Lists start empty; setters keep the given list, not a copy, and accept null.
	 */
	private List<EnhancedCallLogsEntry> placed = new ArrayList<>();
	private List<EnhancedCallLogsEntry> received = new ArrayList<>();
	private List<EnhancedCallLogsEntry> missed = new ArrayList<>();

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

	public List<EnhancedCallLogsEntry> getPlaced() {
		return placed;
	}

	public void setPlaced(List<EnhancedCallLogsEntry> placed) {
		this.placed = placed;
	}

	public List<EnhancedCallLogsEntry> getReceived() {
		return received;
	}

	public void setReceived(List<EnhancedCallLogsEntry> received) {
		this.received = received;
	}

	public List<EnhancedCallLogsEntry> getMissed() {
		return missed;
	}

	public void setMissed(List<EnhancedCallLogsEntry> missed) {
		this.missed = missed;
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public EnhancedCallLogs clone() {
		try {
			EnhancedCallLogs copy = (EnhancedCallLogs) super.clone();
			// super.clone already copied both counts; each non-null list is rebuilt with cloned
			// entries, and a null list stays null.
			if (placed != null) {
				copy.placed = new ArrayList<>();
				for (EnhancedCallLogsEntry item : placed) copy.placed.add(item.clone());
			}
			if (received != null) {
				copy.received = new ArrayList<>();
				for (EnhancedCallLogsEntry item : received) copy.received.add(item.clone());
			}
			if (missed != null) {
				copy.missed = new ArrayList<>();
				for (EnhancedCallLogsEntry item : missed) copy.missed.add(item.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
