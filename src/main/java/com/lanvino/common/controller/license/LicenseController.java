package com.lanvino.common.controller.license;

import com.lanvino.common.controller.accounts.core.ILicenseChecker;
import com.lanvino.common.controller.license.features.EFeature;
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

	/** A feature is licensed only under a verified licence. */
	public boolean checkFeature(EFeature feature) {
		return mLicensed;
	}

	/**
	 * The device storage became available (unlocked) or not. The licence state is held in memory
	 * only, so it does not move with the storage.
	 */
	public void switchStorage(boolean isUnlocked) {
		Log.d(TAG, "switchStorage: unlocked " + isUnlocked + "; licensed: " + mLicensed);
	}

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
		Log.d(TAG, "SIP stack available; licensed: " + mLicensed);
	}
}
