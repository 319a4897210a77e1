package com.lanvino.common.modules;

import com.lanvino.common.BuildConfig;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.util.Log;

/**
 * Developer flags: a debug build runs with developer mode on.
 */
public final class DevFlags {
	private static final String TAG = "DevFlags";

	private DevFlags() {
	}

	public static void setUp() {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "Debug build: developer mode on");
			ClientConfig.get().allowDevMode(true);
		}
	}
}
