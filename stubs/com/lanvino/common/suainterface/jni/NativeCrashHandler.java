// Stand-in for the native crash capture (Breakpad) of the SIP SDK's native code: the SDK stand-in
// in stubs/ has no native code, so there is no native crash to capture.
package com.lanvino.common.suainterface.jni;

import com.lanvino.common.util.Log;

/**
 * Native crash capture (Breakpad) of the SIP SDK's native code: setUpBreakpad records the minidump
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
		throw new IllegalStateException("Native test crash 1: no native code in the stand-in");
	}

	public static void testCrash2() {
		throw new IllegalStateException("Native test crash 2: no native code in the stand-in");
	}

	public static void testCrash3() {
		throw new IllegalStateException("Native test crash 3: no native code in the stand-in");
	}
}
