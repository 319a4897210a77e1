package com.lanvino.common.util;

import android.os.SystemClock;

/**
 * The application's clock, started when the application is created.
 */
public final class AppClock {

	private static final String TAG = "AppClock";

	private static volatile long sStartElapsedRealtime;

	private AppClock() {
	}

	/** Starts the clock at application start. */
	public static void start() {
		sStartElapsedRealtime = SystemClock.elapsedRealtime();
		Log.d(TAG, "started at " + sStartElapsedRealtime + " ms elapsed realtime");
	}
}
