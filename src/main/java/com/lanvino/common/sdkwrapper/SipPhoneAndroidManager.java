/*
 * Static helpers that build and tear down the SDK phone. create hands the SDK the application
 * context rather than the context it is given, such as an activity. destroy tears down whichever
 * instance it receives.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

/**
 * Creates and destroys the SDK's phone (SipPhoneAndroid), the object every SDK API hangs on.
 */
public final class SipPhoneAndroidManager {
	private static final String TAG = "SipPhoneAndroidManager";

	private SipPhoneAndroidManager() {
	}

	public static SipPhoneAndroid create(Context context, Settings settings) {
		Log.d(TAG, "Creating the SDK phone");
		return new SipPhoneAndroid(context.getApplicationContext());
	}

	public static void destroy(SipPhoneAndroid sipPhoneAndroid) {
		Log.d(TAG, "Destroying the SDK phone");
		sipPhoneAndroid.destroy();
	}
}
