package com.lanvino.common.sdkwrapper;

import android.app.Application;
import android.media.AudioManager;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

/**
 * The audio side of the SIP stack: the SDK's audio devices and the Android audio manager.
 * Started and stopped by the SipStackManager.
 */
public class SoundManager {
	private static final String TAG = "SoundManager";

	private final SipStackManager mStackManager;
	private final SipPhoneAndroid mSipPhone;
	private final Application mApp;
	private final Settings mSettings;
	private final PhoneController mPhoneController;
	private final AudioManager mAudioManager;
	private boolean mStarted;

	public SoundManager(SipStackManager stackManager, SipPhoneAndroid sipPhone, Application app, Settings settings,
						PhoneController phoneController, AudioManager audioManager) {
		mStackManager = stackManager;
		mSipPhone = sipPhone;
		mApp = app;
		mSettings = settings;
		mPhoneController = phoneController;
		mAudioManager = audioManager;
	}

	public synchronized void start() {
		mStarted = true;
		Log.d(TAG, "Started");
	}

	public synchronized void stop() {
		mStarted = false;
		Log.d(TAG, "Stopped");
	}
}
