/*
 * Five text fields of one call log entry, all starting empty, so getters return empty strings
 * rather than null until a setter stores another value.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One entry of the basic XSI call logs; values are the text the server sent.
 */
public class CallLogsEntry implements Cloneable {
	private String countryCode = "";
	private String phoneNumber = "";
	private String name = "";
	private String time = "";
	private String callLogId = "";

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCallLogId() {
		return callLogId;
	}

	public void setCallLogId(String callLogId) {
		this.callLogId = callLogId;
	}

	/** Back to the values of a new object. */
	public void reset() {
		// After this every getter returns the empty string, also for a field set to null before.
		countryCode = "";
		phoneNumber = "";
		name = "";
		time = "";
		callLogId = "";
	}

	@Override
	public CallLogsEntry clone() {
		try {
			// A field copy: all fields are immutable Strings, so the copy is independent.
			CallLogsEntry copy = (CallLogsEntry) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
