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

	/** Closes the open event; a new one starts with the next usage. */
	public synchronized void closeBIEvent() {
		Log.d(TAG, "closeBIEvent: " + (mOpenEvent.length() == 0 ? "no open event" : mOpenEvent));
		mOpenEvent.setLength(0);
	}
}
