package com.lanvino.common.suainterface.jni;

import com.lanvino.common.util.Log;

/**
 * Native crash capture (Breakpad) of the SIP SDK's native code. This build's SDK has no native
 * code (see stubs/), so there is no native crash to capture: setUpBreakpad records the minidump
 * directory only, and the test crashes fail in Java.
 */
public final class NativeCrashHandler {
	private static final String TAG = "NativeCrashHandler";

	private static String sMinidumpDirectory;

	private NativeCrashHandler() {
	}

	public static void setUpBreakpad(String minidumpDirectory) {
		sMinidumpDirectory = minidumpDirectory;
		Log.d(TAG, "Minidump directory: " + minidumpDirectory + " (no native code to watch)");
	}

	public static void testCrash1() {
		throw new IllegalStateException("Native test crash 1: no native code in this build");
	}

	public static void testCrash2() {
		throw new IllegalStateException("Native test crash 2: no native code in this build");
	}

	public static void testCrash3() {
		throw new IllegalStateException("Native test crash 3: no native code in this build");
	}
}
