package com.lanvino.common.controller.video;

import android.content.Context;

import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

/**
 * Video of calls; reaches the SDK's video through the stack manager once it exists.
 */
public class VideoController {
	private static final String TAG = "VideoController";

	private final Context mContext;
	private volatile SipStackManager mStackManager;

	public VideoController(Context context) {
		mContext = context;
	}

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
		Log.d(TAG, "SIP stack available");
	}
}
