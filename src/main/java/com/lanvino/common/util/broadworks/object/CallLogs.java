/*
 * Three lists of CallLogsEntry, one per call direction, each starting empty; loadCallLogs returns
 * this type.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The basic XSI call logs: placed, received and missed calls.
 */
public class CallLogs implements Cloneable {
	/**
	 * Setters keep the caller's list, not a copy, and accept null; clone handles a null list.
	 */
	private List<CallLogsEntry> placed = new ArrayList<>();
	private List<CallLogsEntry> received = new ArrayList<>();
	private List<CallLogsEntry> missed = new ArrayList<>();

	public List<CallLogsEntry> getPlaced() {
		return placed;
	}

	public void setPlaced(List<CallLogsEntry> placed) {
		this.placed = placed;
	}

	public List<CallLogsEntry> getReceived() {
		return received;
	}

	public void setReceived(List<CallLogsEntry> received) {
		this.received = received;
	}

	public List<CallLogsEntry> getMissed() {
		return missed;
	}

	public void setMissed(List<CallLogsEntry> missed) {
		this.missed = missed;
	}

	/** A copy whose lists and objects are copies too. */
	@Override
	public CallLogs clone() {
		try {
			CallLogs copy = (CallLogs) super.clone();
			// A null list stays null in the copy, as super.clone already copied the reference;
			// otherwise each entry is cloned into a new list, and an empty list gives a new empty
			// list.
			if (placed != null) {
				copy.placed = new ArrayList<>();
				for (CallLogsEntry item : placed) copy.placed.add(item.clone());
			}
			if (received != null) {
				copy.received = new ArrayList<>();
				for (CallLogsEntry item : received) copy.received.add(item.clone());
			}
			if (missed != null) {
				copy.missed = new ArrayList<>();
				for (CallLogsEntry item : missed) copy.missed.add(item.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
