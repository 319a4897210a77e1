/*
 * Long-lived service that owns the app's runtime controllers through ControllersService and turns
 * start intents into actions. onCreate publishes that the service exists, registers itself as the
 * instance returned by get() and hooks up the audio receiver; onDestroy clears the instance and
 * publishes that it is gone. Each start command sets up the notification and dispatches the
 * intent's action on a worker thread, so the main thread only picks the restart mode. Before
 * Android O, swiping the task away also hangs up calls and clears notifications.
 */
package com.lanvino.voip.service;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.notification.NotificationStatus;
import com.lanvino.common.notification.NotificationsHandler;
import com.lanvino.common.util.BriaVoipServiceSemaphore;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.main.MainActivity;

public class BriaVoipService extends ControllersService
{
	private static final String TAG = "BriaVoipService";

	private ISettingsReader<ESetting> getSettings()
	{
		return BriaGraph.INSTANCE.getSettings();
	}

	private NotificationStatus getNotificationStatus()
	{
		return BriaGraph.INSTANCE.getNotificationStatus();
	}

	private NotificationsHandler getNotificationsHandler()
	{
		return BriaGraph.INSTANCE.getNotificationsHandler();
	}

	/**
	 * Casts the instance that ControllersService holds; the boot receiver treats a null result as
	 * the service not running.
	 */
	public static BriaVoipService get()
	{
		return (BriaVoipService)ControllersService.get();
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate(), pid = " + android.os.Process.myPid());
		EntryPointTracker.INSTANCE.track(TAG);
		PerfLog.Trace trace = PerfLog.INSTANCE.startTrace("BriaVoipService#onCreate");
		// The temporary status is created before super.onCreate runs and before the real
		// notification is built on a worker thread.
		NotificationStatus.Companion.createTemporaryStatus(BriaVoipService.this);
		//Immediately signal that we have come alive
		BriaVoipServiceSemaphore.INSTANCE.getServiceExists().onNext(true);
		super.onCreate();
		setInstance(this);
		// Headset and Bluetooth audio events; the receiver leaves once the service is gone.
		new BluetoothBroadcastReceiver().init(this);

		ThreadExecutors.scheduleWork(() -> getNotificationStatus().setupNotification());
		Log.i(TAG, "Service created");
		trace.stop();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, intent == null ? "null" : intent.toURI());

		PerfLog.Trace trace = PerfLog.INSTANCE.startTrace("BriaVoipService#onStartCommand");

		ThreadExecutors.scheduleWork(() -> getNotificationStatus().setupNotification());

		ThreadExecutors.scheduleWork(() -> executeStartCommandTask(intent, flags));
		// A sticky restart needs both RestartOnCrash and a build that is not Good Dynamics;
		// otherwise the system does not recreate the service after killing it.
		boolean restartOnCrash = getSettings().getBool(ESetting.RestartOnCrash);

		trace.stop();
		if (restartOnCrash && !Utils.Build.isGoodDynamicsBuild(this))
			return START_STICKY;
		else
			return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy(), pid = " + android.os.Process.myPid());
		super.onDestroy();

		try
		{
			// Failures here are reported through CrashInDebug, so the death signal below is still
			// published.
			stopForeground(true);
			setInstance(null);
		} catch (Exception ex)
		{
			CrashInDebug.with(TAG, ex);
		}

		Log.i(TAG, "Sending service death broadcast");
		BriaVoipServiceSemaphore.INSTANCE.getServiceExists().onNext(false);
	}

	private void executeStartCommandTask(Intent intent, final int flags)
	{
		Bundle extras = null;
		// A null intent leaves action empty, which matches no case and fails the CALL check, so
		// nothing happens; an intent with a null action yields the string "null".
		String action = "";
		String intentSource = null;
		if (intent != null)
		{
			extras = intent.getExtras();
			action = String.valueOf(intent.getAction());
			intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
		}

		Log.d(TAG, "Start Command: intent = " + intent + "; flags = " + flags + "; source = " + intentSource);

		switch (action)
		{
			case "COMMAND_SHUT_DOWN":
				Log.i(TAG, "getStartCommandTask: Shut down requested");
				stopSelf();
				// Prevent further processing ...
				break;

			case "NOTIFICATION_ANSWER_CALL":
			case "NOTIFICATION_DECLINE_CALL":
			case "NOTIFICATION_DISMISSED_FILE_TRANSFER":
			case "NOTIFICATION_ACCEPT_FILE_TRANSFER":
			case "NOTIFICATION_DECLINE_FILE_TRANSFER":
			case "NOTIFICATION_SNOOZE":
			case "ACTION_CALL_LOG_DISMISS":
				getNotificationsHandler().handleActions(intent);
				break;

			case "NOTIFICATION_DISMISSED_BRIA_API":
			case "NOTIFICATION_ACCEPT_API_ACCESS":
			case "NOTIFICATION_DECLINE_API_ACCESS":
				BriaGraph.INSTANCE.getBriaApiNotifications().handleAction(intent);
				break;

			case "NOTIFICATION_DISMISSED_PTT":
				BriaGraph.INSTANCE.getPttConversations().notificationDismissed();
				break;

			default:
				// The call action is the package name plus ".action.CALL"; a match opens
				// MainActivity in a new task with the incoming extras, action and data.
				final String activityName = getPackageName() + ".action.CALL";
				if (activityName.equals(action))
				{
					Intent startup = new Intent(this, MainActivity.class);
					if (extras != null)
						startup.putExtras(extras);
					startup.setAction(activityName);
					startup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startup.setData(intent == null ? null : intent.getData());

					Log.d(TAG, "Starting activity: " + MainActivity.class);
					startActivity(startup);
				}
				break;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		Log.d(TAG, "BriaVoipService: onTaskRemoved (" + rootIntent + ")");

		// From Android O on, removing the task changes nothing here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			return;
		}

		if (rootIntent != null && Intent.ACTION_MAIN.equals(rootIntent.getAction()))
		{
			// Only a task whose root intent is a launcher MAIN intent ends active calls and clears
			// all notifications.
			if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0)
				BriaGraph.INSTANCE.getPhoneCtrl().hangupAll();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				stopForeground(true);
			BriaGraph.INSTANCE.getNotificationManager().cancelAll();
		}
		Log.d(TAG, "onTaskRemoved done");
	}
}
