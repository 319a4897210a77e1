// Stand-in for the loading of the SIP SDK's native libraries: the SDK stand-in in stubs/ is plain
// Java, so there is no library to load.
package com.lanvino.common.suainterface.jni;

import android.content.Context;

import com.lanvino.common.util.Log;

public final class NativeLibraries {

	private NativeLibraries() {
	}

	public static void load(Context context) {
		Log.d("NativeLibraries", "The SDK stand-in has no native libraries to load");
	}
}
