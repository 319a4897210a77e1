/*
 * Sets up and runs the SIP media layer for a supplied SipPhoneAndroid. The constructor stores the
 * settings and phone, creates a SoundManager and passes it into a new CallManager, configures the
 * media stack and audio output API from settings, then starts both managers. stop() halts both
 * managers, closes the analytics event and pauses briefly before returning.
 */
package com.lanvino.common.sdkwrapper;

import android.app.Application;
import android.media.AudioManager;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.device.Device;
import com.counterpath.sdk.MediaManager;
import com.counterpath.sdk.android.SipAudioAndroid;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.android.WebRtcAudioUtils;
import com.counterpath.sdk.pb.Media;

public class SipStackManager {
	private static final String TAG = "SipStackManager";

	private SipPhoneAndroid mSipPhoneAndroid;
	private SoundManager mSoundManager;
	private CallManager mCallManager;
	private ISettingsReader<ESetting> mSettingsCtrl;
	
	
	public SipStackManager(Application app, VideoController videoCtrl, 
			PhoneController phoneController, SipPhoneAndroid sipPhoneAndroid, 
			Settings settings, IAccounts accCtrl, OwnPresenceManager ownPresCtrl, 
			AudioManager audioMgr, MediaEncryption mEncryption, Toaster toaster, Device device) {
		// initMediaStack and start() run last because they need the stored settings, the phone and
		// both managers.
		Log.d(TAG, "SipStackManager constructor [start]");

		mSettingsCtrl = settings;
		
		mSipPhoneAndroid = sipPhoneAndroid;
		
		Log.d(TAG, "Initializing the Sip Stack");
		// start by initializing the managers, sound manager first
		Log.d(TAG, "Initializing the Managers");
		
		// The SoundManager is built first because the CallManager takes it as a constructor
		// argument.
		mSoundManager = new SoundManager(this, mSipPhoneAndroid, app, settings, phoneController, audioMgr);
		mCallManager =  new CallManager(app, mSipPhoneAndroid, mSoundManager, settings, 
				accCtrl, videoCtrl, phoneController, ownPresCtrl,mEncryption, toaster, device);
		
		Log.d(TAG, "Initialized the Sip Stack");
		
		initMediaStack();
		start();

		Log.d(TAG, "SipStackManager constructor [end]");			
	}
	
	
	public SipPhoneAndroid getSipPhone() {
		return mSipPhoneAndroid;
	}

	private void initAudioApi() {
		// AudioTrack is auto-selected on a device blacklisted for OpenSL ES or one without the
		// low-latency feature, and ForceAudioTrackApi forces it otherwise. For example, a device
		// that is not blacklisted, has the feature and has the setting false gives useAudioTrack
		// false.
		boolean autoSelected = isAudioTrackAutoSelected();
		final boolean useAudioTrack = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi) || autoSelected;
		final boolean blacklisted = WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage();
		
		// Set the Audio API before any Audio interaction
		if (!autoSelected) {
			// This is set only when the choice was not automatic: it is enabled in the example
			// above and disabled when AudioTrack is forced.
			SipAudioAndroid.get(getSipPhone()).setLowLatencyPlayoutEnabled(!useAudioTrack);
		}

		// Blacklisting makes autoSelected and so useAudioTrack true, so this branch only changes
		// the log message.
		if (blacklisted) {
			Log.d(TAG, "Device is blacklisted for OpenSL usage, defaulting to AudioTrack");
		}
		else {
			Log.d(TAG, "Audio API used is " + (useAudioTrack? "Audio Track" : "OpenSL ES"));
		}
		
		if (useAudioTrack) {
			final boolean lowLatency = mSettingsCtrl.getBool(ESetting.AudioTrackLowLatency);
			// This is applied only when AudioTrack is in use.
			SipAudioAndroid.get(getSipPhone()).setLowLatencyAudioTrackEnabled(lowLatency);
			Log.d(TAG, "Audio Track low latency mode: " + lowLatency);
		}
	}
	
	private void initMediaStack() {
		Log.d(TAG, "Initializing the Media Stack");

		
		// init the media stack
		if (MediaManager.get(getSipPhone()).getSettings() == null) {
			Media.MediaStackSettings ms = new Media.MediaStackSettings();
			ms.setStreamType(mSettingsCtrl.getInt(ESetting.PlaybackStream));
			MediaManager.get(getSipPhone()).initializeMediaStack(ms);
			
			if(!mSettingsCtrl.getBool(ESetting.RTPKeepAlive))
			{
				// The -1 is applied only when RTPKeepAlive is false, and only on first
				// initialization.
				MediaManager.get(getSipPhone()).setRtpKeepAliveIntervalSeconds(-1);
			}
		}
		
		// Set the Audio API before any Audio interaction
		initAudioApi();

		// OFF by default
		SipAudioAndroid.get(getSipPhone()).setG729AnnexBMode(false);
		
		// set telephony events payload type
		SipAudioAndroid.get(getSipPhone()).setTelephoneEventPayloadType(mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(TAG, "Telephony Event type set to" + mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));

		Log.d(TAG, "Initialized");
		
	}

	public void start() {
		Log.d(TAG, "Starting the Managers");
		// The CallManager starts before the SoundManager, and stop() keeps the same order.
		mCallManager.start();
		mSoundManager.start();
		Log.d(TAG, "Started");
	}
	
	public void stop() {
		Log.d(TAG, "Stopping the managers");
		mCallManager.stop();
		mSoundManager.stop();
		
		BIAnalytics.get().closeBIEvent();

		// give the stack a moment to stop
		try {
			// This is a fixed 200 ms pause; an interrupt is logged and the method still returns
			// normally.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Log.w(TAG, "Exception", e);
		}
		
		Log.d(TAG, "Stopped");			
	}
	
	public SoundManager getSoundManager() {
		return mSoundManager;
	}
	
	public CallManager getCallManager() {
		return mCallManager;
	}
	
	/**
	 * It is static and shared with initAudioApi, which skips the explicit playout setting when
	 * this returns true.
	 */
	public static boolean isAudioTrackAutoSelected() {
		return WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()
				|| !BriaGraph.INSTANCE.getAndroidSoundInfo().isLowLatencyFeatureAvailable();
	}

}
