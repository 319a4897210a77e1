package com.lanvino.common.util.genband.ssd;

/**
 * The answer of the WAM server to a single stage dialing request: the IMRN to dial (a "tel:"
 * URI), or the HTTP status and error description of a failure.
 */
public class ImrnResponseDO {
	private String imrn;
	private int httpStatusCode;
	private String errorDescription;

	public String getImrn() {
		return imrn;
	}

	public void setImrn(String imrn) {
		this.imrn = imrn;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
