package com.lanvino.common.sdkwrapper;

import android.app.Application;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls of the SIP stack: the SDK conversations that are in progress. Started and stopped by
 * the SipStackManager; stopping ends every call.
 */
public class CallManager {
	private static final String TAG = "CallManager";

	private final Application mApp;
	private final SipPhoneAndroid mSipPhone;
	private final SoundManager mSoundManager;
	private final Settings mSettings;
	private final IAccounts mAccounts;
	private final VideoController mVideoController;
	private final PhoneController mPhoneController;
	private final OwnPresenceManager mOwnPresenceManager;
	private final MediaEncryption mMediaEncryption;
	private final Toaster mToaster;
	private final Device mDevice;

	private final List<SipConversation> mCalls = new CopyOnWriteArrayList<>();

	public CallManager(Application app, SipPhoneAndroid sipPhone, SoundManager soundManager, Settings settings,
					   IAccounts accounts, VideoController videoController, PhoneController phoneController,
					   OwnPresenceManager ownPresenceManager, MediaEncryption mediaEncryption, Toaster toaster,
					   Device device) {
		mApp = app;
		mSipPhone = sipPhone;
		mSoundManager = soundManager;
		mSettings = settings;
		mAccounts = accounts;
		mVideoController = videoController;
		mPhoneController = phoneController;
		mOwnPresenceManager = ownPresenceManager;
		mMediaEncryption = mediaEncryption;
		mToaster = toaster;
		mDevice = device;
	}

	public void start() {
		Log.d(TAG, "Started");
	}

	public void stop() {
		hangupAll();
		Log.d(TAG, "Stopped");
	}

	/** The number of calls in progress. */
	public int getCallCount() {
		return mCalls.size();
	}

	/** Ends every call in progress. */
	public void hangupAll() {
		List<SipConversation> calls = new ArrayList<>(mCalls);
		mCalls.clear();
		for (SipConversation call : calls) {
			Log.d(TAG, "Ending call " + call.handle());
			call.end();
		}
	}
}
