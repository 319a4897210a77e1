package com.lanvino.common.sdkwrapper;

import android.app.Application;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import com.counterpath.sdk.android.SipAudioAndroid;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.EnumSet;

/**
 * The audio side of the SIP stack: the SDK's audio devices and the Android audio manager. It rings
 * for an incoming call (the Ringtone setting), plays the local ring back while an outgoing call
 * rings at the far end, and sets the audio mode while calls are in progress. Started and stopped
 * by the SipStackManager; while started, the microphone gain setting is applied to the SDK's audio.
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
	private Ringtone mRingtone;
	private ToneGenerator mRingBack;
	/** Held here: the settings keep their observers weakly. */
	private final ISettingsObserver mGainObserver = changedSettings -> applyMicrophoneGain();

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
		mSettings.attachWeakObserver(mGainObserver, EnumSet.of(ESetting.MicrophoneGain));
		applyMicrophoneGain();
		Log.d(TAG, "Started");
	}

	public synchronized void stop() {
		stopTones();
		mStarted = false;
		mSettings.detachObserver(mGainObserver);
		Log.d(TAG, "Stopped");
	}

	/** Rings for an incoming call, unless ringing is off or another call is in progress. */
	public synchronized void startRinging() {
		if (!mStarted || !mSettings.getBool(ESetting.PlayRingtone) || mPhoneController.getCallCount() > 1) {
			return;
		}
		mAudioManager.setMode(AudioManager.MODE_RINGTONE);
		mRingtone = RingtoneManager.getRingtone(mApp, Uri.parse(mSettings.getStr(ESetting.Ringtone)));
		if (mRingtone != null) {
			mRingtone.play();
		}
	}

	/** Plays the ring back while the far end rings, when the tone is played locally. */
	public synchronized void startRingBack() {
		if (!mStarted || mSettings.getEnum(ESetting.RingbackTone, ERingbackToneType.class) != ERingbackToneType.Local) {
			return;
		}
		if (mRingBack == null) {
			mRingBack = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		}
		mRingBack.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	/** Stops ringing and ring back. */
	public synchronized void stopTones() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
		if (mRingBack != null) {
			mRingBack.stopTone();
		}
	}

	/** The audio mode for calls in progress (in communication), or normal once none is left. */
	public synchronized void setInCall(boolean inCall) {
		stopTones();
		mAudioManager.setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
	}

	private void applyMicrophoneGain() {
		float gain = mSettings.getFloat(ESetting.MicrophoneGain);
		SipAudioAndroid.get(mSipPhone).setMicrophoneGain(gain);
		Log.d(TAG, "Microphone gain: " + gain);
	}
}
