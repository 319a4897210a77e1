package com.lanvino.common.controller.phone;

import android.content.Context;
import android.media.AudioManager;

import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.device.Device;

/**
 * The phone: the calls of the SIP stack, as the screens see them. It is ready once the SIP stack
 * is up (onReadyCtrl) and reaches the calls through the stack manager it is given.
 */
public class PhoneController {
	private static final String TAG = "PhoneController";

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Device mDevice;

	private volatile SipStackManager mStackManager;
	private volatile boolean mReady;

	public PhoneController(Context ctx, AudioManager aManager, Device device) {
		mContext = ctx;
		mAudioManager = aManager;
		mDevice = device;
	}

	protected Context getContext() {
		return mContext;
	}

	/** Called once the SDK is up and the accounts have started registering. */
	public void onReadyCtrl() {
		mReady = true;
		Log.d(TAG, "Phone controller ready");
	}

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
	}

	/** The number of calls in progress; none before the SIP stack is up. */
	public int getCallCount() {
		SipStackManager stackManager = mStackManager;
		return stackManager == null ? 0 : stackManager.getCallManager().getCallCount();
	}

	/** Ends every call in progress. */
	public void hangupAll() {
		SipStackManager stackManager = mStackManager;
		if (stackManager != null) {
			stackManager.getCallManager().hangupAll();
		}
	}
}
