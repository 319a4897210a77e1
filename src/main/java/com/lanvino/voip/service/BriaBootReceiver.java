/*
 * Decides at boot whether to start the VoIP service, reading the auto-start setting from whichever
 * storage is usable at that moment. A locked boot marks the boot as done but the user as locked,
 * while a normal boot marks both. On Android N and later the settings preferences are first moved
 * into the matching storage and then read. If auto-start is on, the service is started or, when
 * already running, its license controller switches storage; if it is off and this receiver was the
 * process's first entry point, the process exits.
 */
package com.lanvino.voip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.os.BuildCompat;
import androidx.core.os.UserManagerCompat;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;

/**
 * Handles the (locked) boot completed broadcasts and starts the service when auto start on boot is enabled.
 */
public class BriaBootReceiver extends BroadcastReceiver
{
	private static final String TAG = "BriaBootReceiver";

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Log.d(TAG, "" + intent.toURI());

		final EntryPointTracker.FirstCall firstCall = EntryPointTracker.INSTANCE.track(TAG);
		Log.d(TAG, "firstCall = " + firstCall);

		boolean isBootCompleted = false;
		boolean isUnlocked = false;
		String action = intent.getAction();
		if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action))
		{
			isBootCompleted = true;
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			isUnlocked = true;
			isBootCompleted = true;
		}

		Log.i(TAG, "Received action: " + action);
		Log.i(TAG, "isUserUnlocked: " + UserManagerCompat.isUserUnlocked(context));

		if (isBootCompleted)
		{
			Log.i(TAG, "BuildCompat.isAtLeastN(): " + BuildCompat.isAtLeastN() + ", unlocked: " + isUnlocked);

			// Example: on a locked boot isUnlocked is false, so on N and later the settings move
			// from normal storage into device-protected storage and are read there; the later
			// unlocked boot moves them back.
			boolean startServiceOnBoot = getAutoStartOnBoot(switchSharedPreferences(context, isUnlocked));

			Log.d(TAG, "AutoStartOnBoot = " + startServiceOnBoot);
			if (startServiceOnBoot)
			{
				if (BriaVoipService.get() == null)
				{
					Log.d(TAG, "Starting services");
					startService(context);
				} else if (BuildCompat.isAtLeastN())
				{
					BriaGraph.INSTANCE.getLicenseController().switchStorage(isUnlocked);
				}
			} else if (firstCall == EntryPointTracker.FirstCall.Yes)
			{
				Log.i(TAG, "AutoStartOnBoot is turned off. Exiting.");
				// The exit runs on a worker thread rather than inside onReceive, and only when
				// this boot broadcast started the process, so a process already entered by another
				// component keeps running.
				ThreadExecutors.scheduleWork(() ->
				{
					Log.i(TAG, "Calling System.exit().");
					System.exit(0);
				});
			}
		}
	}

	private Context switchSharedPreferences(Context context, boolean isUnlocked)
	{
		if (BuildCompat.isAtLeastN())
		{
			final Context confContext = context.createDeviceProtectedStorageContext();
			Context dstContext = context;
			Context srcContext = confContext;

			if (!isUnlocked)
			{
				dstContext = confContext;
				srcContext = context;
			}

			// On failure the preferences stay where they are, but the destination context is still
			// returned and read from.
			if (!dstContext.moveSharedPreferencesFrom(srcContext, "settings"))
			{
				Log.w(TAG, "Failed to move shared preferences.");
			}
			context = dstContext;
		}

		return context;
	}

	private boolean getAutoStartOnBoot(Context context)
	{
		// Good Dynamics builds never auto-start, whatever the stored setting says.
		if (Utils.Build.isGoodDynamicsBuild(context))
		{
			return false;
		} else
		{
			boolean bool = Settings.get(context).getBool(ESetting.AutoStartOnBoot);
			return bool;
		}
	}

	private void startService(Context context)
	{
		Intent intent = new Intent(context, ModuleClassFinder.instance.getServiceClass());
		intent.putExtra("EXTRA_INTENT_SOURCE", "BriaBootReceiver intSrcThis=" + this);
		AndroidUtils.startServiceCompat(context, intent, TAG);
	}

}
