/*
 * Listens for charger plug and unplug broadcasts and, while logout-when-charging is enabled, logs
 * the user out after a set time on the charger. The receiver is registered in the constructor and
 * unregistered by destroy, which also cancels any pending logout. Plugging in posts a delayed
 * logout on the main looper; unplugging cancels it. With PushToTalkOnly set, no logout is
 * scheduled but observers are still told of each change. After the logout runs, observers get a
 * connected notice again.
 */
package com.lanvino.common.controller.power;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

public class PowerCtrl
{
	private static final String TAG = "PowerCtrl";

	private final Application mApplication;
	private final ISettingsReader<ESetting> mSettings;
	private final IProvisioning mProvisioning;

	private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<>();

	/**
	 * Set when the logout is posted; cleared when it runs or is cancelled.
	 */
	private boolean mLogoutScheduled;
	private Runnable mLogoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mProvisioning.logOut();
			mLogoutScheduled = false;
			notifyObserver(observer -> observer.onPowerConnectionStateChanged(true));
		}
	};
	/**
	 * Bound to the main looper, so the logout always runs on the main thread, whichever thread
	 * scheduled it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private PowerConnectionReceiver mPowerConnectionReceiver = new PowerConnectionReceiver();

	public PowerCtrl(Application app, ISettingsReader<ESetting> settings, IProvisioning provisioning)
	{
		mApplication = app;
		mSettings = settings;
		mProvisioning = provisioning;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		app.registerReceiver(mPowerConnectionReceiver, filter);
	}

	public void destroy()
	{
		cancelLogout();
		mApplication.unregisterReceiver(mPowerConnectionReceiver);
	}

	public boolean isLogoutWhenChargingEnabled()
	{
		return mSettings.getBool(ESetting.FeatureLogoutWhenCharging)
				&& mSettings.getBool(ESetting.LogoutWhenCharging);
	}

	private void setPowerConnectionState(boolean isConnected)
	{
		// While the feature is off, broadcasts are ignored entirely and observers hear nothing.
		if(isLogoutWhenChargingEnabled())
		{
			if(!mSettings.getBool(ESetting.PushToTalkOnly))
			{
				if(isConnected)
				{
					int timeout = mSettings.getInt(ESetting.LogoutWhenChargingTimeInterval);
					// The setting is in seconds: 30 gives a 30000 ms delay before mLogoutRunnable
					// runs.
					mHandler.postDelayed(mLogoutRunnable, timeout * 1000);
					mLogoutScheduled = true;
					Log.d(TAG, "The device is charging");
				}
				else
				{
					cancelLogout();
					Log.d(TAG, "The device is not charging");
				}
			}
			Log.d(TAG, "notifyObservers onPowerConnectionStateChanged: charging: " + isConnected);
			notifyObserver(observer -> observer.onPowerConnectionStateChanged(isConnected));
		}
	}

	public boolean isLogoutScheduled()
	{
		return mLogoutScheduled;
	}

	public void cancelLogout()
	{
		// Removing the callbacks drops a logout that has not started yet; one that has already run
		// is unaffected.
		mHandler.removeCallbacks(mLogoutRunnable);
		mLogoutScheduled = false;
	}

	private void notifyObserver(INotificationAction<IObserver> action)
	{
		mObservers.notifyObservers(action);
	}

	public IObservable<IObserver> getObservable()
	{
		return mObservers;
	}

	public interface IObserver
	{
		void onPowerConnectionStateChanged(boolean isConnected);
	}

	private class PowerConnectionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "onReceive()" + intent.toURI());
			// Only ACTION_POWER_CONNECTED yields true; every other action, including disconnect,
			// yields false.
			boolean isConnected =
			(
				Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
					? true
					: (
						Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())
							? false
							: false
					)
			);
			Log.d(TAG, "onReceive() - calling setPowerConnectionState");
			setPowerConnectionState(isConnected);
		}
	}

	/**
	 * The body is empty, so calling this has no effect of its own; the receiver is already
	 * registered once the instance exists.
	 */
	public void ensureStarted()
	{
		// hint to make sure this controller is initialized and alive
	}
}
