/*
 * Mutable error record that starts empty and is filled in with set(); callers use isError to tell
 * a real failure from the empty default. Kinds and reasons come from the two nested enums.
 */
package com.lanvino.common.controller.provisioning.core;

public class ProvisioningError {
	private EError  mError;
	private EReason mReason;
	private String	mMessage;

	public ProvisioningError() {
	}

	/**
	 * Only the error kind decides this: a reason or message set without an error kind still reads
	 * as no error.
	 */
	public boolean isError() {
		return (mError != null);
	}

	/**
	 * Replaces all three fields at once, so passing a null error clears the error state.
	 */
	public void set(EError error, EReason reason, String message) {
		mError = error;
		mReason = reason;
		mMessage = message;
	}

	public EError getError() {
		return mError;
	}

	public EReason getReason() {
		return mReason;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public enum EError {
		ErrorContactingServer,
		ErrorProcessingResponse,
		ErrorFromServer
	}

	public enum EReason {
		NoNetwork,
		HttpException,
		Unauthorized,
		SslException,
		XmlParsingException,
		XmlProcessingError
	}
}
