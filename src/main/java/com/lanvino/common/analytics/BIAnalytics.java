package com.lanvino.common.analytics;

import com.lanvino.common.util.Log;

/**
 * Business analytics: usage events are gathered into the open event, which is closed when the
 * session ends (the SIP stack stops).
 */
public final class BIAnalytics {
	private static final String TAG = "BIAnalytics";

	private static final BIAnalytics sInstance = new BIAnalytics();

	private final StringBuilder mOpenEvent = new StringBuilder();

	public static BIAnalytics get() {
		return sInstance;
	}

	private BIAnalytics() {
	}

	/** Adds the result of an account's push test to the open event. */
	public synchronized void reportPushTestStatus(int accountId, boolean success, String error) {
		mOpenEvent.append("pushTest(account=").append(accountId).append(", success=").append(success)
				.append(success ? "" : ", error=" + error).append(");");
	}

	/** Adds a biometric (touch id) login attempt and its result to the open event. */
	public synchronized void reportTouchIdLogin(boolean success) {
		mOpenEvent.append("touchIdLogin(success=").append(success).append(");");
	}

	/** Adds a click on a user-interface element, by its name, to the open event. */
	public synchronized void reportUIClick(String element) {
		mOpenEvent.append("uiClick(").append(element).append(");");
	}

	/** Adds an outgoing file transfer to the open event. */
	public synchronized void reportFireTransferSent() {
		mOpenEvent.append("fileTransferSent;");
	}

	/** Adds an incoming file transfer to the open event. */
	public synchronized void reportFireTransferReceived() {
		mOpenEvent.append("fileTransferReceived;");
	}

	/** Closes the open event; a new one starts with the next usage. */
	public synchronized void closeBIEvent() {
		Log.d(TAG, "closeBIEvent: " + (mOpenEvent.length() == 0 ? "no open event" : mOpenEvent));
		mOpenEvent.setLength(0);
	}
}
