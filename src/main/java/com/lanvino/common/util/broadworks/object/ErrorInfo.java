/*
 * Holds the summary, English summary and error code of an error body. Each starts as an empty
 * string, so getters give empty text rather than null for parts never set. clone is a plain field
 * copy, enough because every field is an immutable String.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * The body of a failed XSI request.
 */
public class ErrorInfo implements Cloneable {
	private String summary = "";
	private String summaryEnglish = "";
	private String errorCode = "";

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummaryEnglish() {
		return summaryEnglish;
	}

	public void setSummaryEnglish(String summaryEnglish) {
		this.summaryEnglish = summaryEnglish;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public ErrorInfo clone() {
		try {
			ErrorInfo copy = (ErrorInfo) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
