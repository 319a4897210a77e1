package com.lanvino.common.util;

/**
 * Logs straight to android.util.Log, for use before {@link Log} is configured
 * (e.g. at the very start of Application.onCreate).
 */
public final class AndroidLog {

	private AndroidLog() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
