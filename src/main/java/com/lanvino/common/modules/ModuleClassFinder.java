/*
 * Holds the component classes in one process-wide slot: the constructor keeps all nine classes in
 * final fields, init stores the finder in the static instance, and callers read that slot, through
 * getInstance or the field itself, then call the getter they need. The fields are final and set
 * only in the constructor, so a finder's classes never change; a second call to init swaps in
 * another finder instead.
 */
package com.lanvino.common.modules;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;

/**
 * The application's activity, receiver and service classes, registered once by the application
 * class (see BriaSmartphoneApplication), so that common code can start them without naming them.
 */
public final class ModuleClassFinder {

	/**
	 * Null until init runs; Kotlin callers such as CallActivityStarter read this field directly
	 * rather than through getInstance.
	 */
	public static ModuleClassFinder instance;

	private final Class<? extends Activity> mSplashActivityClass;
	private final Class<? extends Activity> mMainActivityClass;
	private final Class<? extends Activity> mCallActivityClass;
	private final Class<? extends Activity> mLoginActivityClass;
	private final Class<? extends Activity> mWizardActivityClass;
	private final Class<? extends Activity> mPttActivityClass;
	private final Class<? extends BroadcastReceiver> mNotificationActionReceiverClass;
	private final Class<? extends Activity> mGoodAuthActivityClass;
	private final Class<? extends Service> mServiceClass;

	/**
	 * Takes the classes in a fixed order; each is stored as given, so a null passed here is what
	 * its getter later returns.
	 */
	public ModuleClassFinder(Class<? extends Activity> splashActivityClass,
							 Class<? extends Activity> mainActivityClass,
							 Class<? extends Activity> callActivityClass,
							 Class<? extends Activity> loginActivityClass,
							 Class<? extends Activity> wizardActivityClass,
							 Class<? extends Activity> pttActivityClass,
							 Class<? extends BroadcastReceiver> notificationActionReceiverClass,
							 Class<? extends Activity> goodAuthActivityClass,
							 Class<? extends Service> serviceClass) {
		mSplashActivityClass = splashActivityClass;
		mMainActivityClass = mainActivityClass;
		mCallActivityClass = callActivityClass;
		mLoginActivityClass = loginActivityClass;
		mWizardActivityClass = wizardActivityClass;
		mPttActivityClass = pttActivityClass;
		mNotificationActionReceiverClass = notificationActionReceiverClass;
		mGoodAuthActivityClass = goodAuthActivityClass;
		mServiceClass = serviceClass;
	}

	/**
	 * Replaces any finder set before; code that already read the old one keeps using it.
	 */
	public static void init(ModuleClassFinder finder) {
		instance = finder;
	}

	/**
	 * Returns null before init has run.
	 */
	public static ModuleClassFinder getInstance() {
		return instance;
	}

	public Class<? extends Activity> getSplashActivityClass() {
		return mSplashActivityClass;
	}

	public Class<? extends Activity> getMainActivityClass() {
		return mMainActivityClass;
	}

	public Class<? extends Activity> getCallActivityClass() {
		return mCallActivityClass;
	}

	public Class<? extends Activity> getLoginActivityClass() {
		return mLoginActivityClass;
	}

	public Class<? extends Activity> getWizardActivityClass() {
		return mWizardActivityClass;
	}

	public Class<? extends Activity> getPttActivityClass() {
		return mPttActivityClass;
	}

	public Class<? extends Service> getServiceClass() {
		return mServiceClass;
	}
}
