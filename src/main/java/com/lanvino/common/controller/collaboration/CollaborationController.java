package com.lanvino.common.controller.collaboration;

import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

/**
 * Collaboration (conference) sessions; reaches the SDK through the stack manager once it exists.
 */
public class CollaborationController {
	private static final String TAG = "CollaborationController";

	private volatile SipStackManager mStackManager;

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
		Log.d(TAG, "SIP stack available");
	}
}
