package com.lanvino.common.controller.phone.telecom;

import com.lanvino.common.util.Log;

/** The log of the Telecom bridge: every line under the "Telecom-" tag of its class. */
public final class TelecomLog {
	private static final String PREFIX = "Telecom-";

	private TelecomLog() {
	}

	/** Verbose debug: which Telecom callback ran. */
	public static void dv(String tag, String msg) {
		Log.d(PREFIX + tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(PREFIX + tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(PREFIX + tag, msg);
	}
}
