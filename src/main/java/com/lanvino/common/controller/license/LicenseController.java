package com.lanvino.common.controller.license;

import com.lanvino.common.controller.accounts.core.ILicenseChecker;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

/**
 * The application's licence. The application counts as licensed only once a licence has been
 * verified; until then isLicensed() answers false, and the accounts do not register.
 */
public class LicenseController implements ILicenseChecker {
	private static final String TAG = "LicenseController";

	private volatile boolean mLicensed;
	private volatile SipStackManager mStackManager;

	@Override
	public boolean isLicensed() {
		return mLicensed;
	}

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
		Log.d(TAG, "SIP stack available; licensed: " + mLicensed);
	}
}
