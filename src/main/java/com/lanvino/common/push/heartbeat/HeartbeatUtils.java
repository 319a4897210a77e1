package com.lanvino.common.push.heartbeat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Push heartbeat: when PushHeartbeatEnabled is on, the push connection's heartbeat is asked for
 * every PushHeartbeatWifi minutes on Wi-Fi and every PushHeartbeatMobile minutes on other
 * networks (0 means no heartbeat on that network), so that the push connection is kept alive
 * through NAT timeouts.
 */
public final class HeartbeatUtils {
	private static final String TAG = "HeartbeatUtils";

	/** The intents that make the push service send its heartbeat now. */
	private static final String GTALK_HEARTBEAT = "com.google.android.intent.action.GTALK_HEARTBEAT";
	private static final String MCS_HEARTBEAT = "com.google.android.intent.action.MCS_HEARTBEAT";

	/** How often the current network's interval is looked at. */
	private static final long TICK_MINUTES = 1;

	private static ScheduledExecutorService sExecutor;
	private static long sMinutesSinceHeartbeat;

	private HeartbeatUtils() {
	}

	public static synchronized void initialize(Context context) {
		final Context appContext = context.getApplicationContext();
		if (sExecutor != null) {
			return;
		}
		if (!Settings.get(appContext).getBool(ESetting.PushHeartbeatEnabled)) {
			Log.d(TAG, "Push heartbeat is off");
			return;
		}
		sExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "Push-heartbeat");
			thread.setDaemon(true);
			return thread;
		});
		sExecutor.scheduleWithFixedDelay(() -> tick(appContext), TICK_MINUTES, TICK_MINUTES, TimeUnit.MINUTES);
		Log.d(TAG, "Push heartbeat started");
	}

	private static void tick(Context context) {
		Settings settings = Settings.get(context);
		if (!settings.getBool(ESetting.PushHeartbeatEnabled)) {
			return;
		}
		int interval = isOnWifi(context)
				? settings.getInt(ESetting.PushHeartbeatWifi)
				: settings.getInt(ESetting.PushHeartbeatMobile);
		sMinutesSinceHeartbeat += TICK_MINUTES;
		if (interval <= 0 || sMinutesSinceHeartbeat < interval) {
			return;
		}
		sMinutesSinceHeartbeat = 0;
		Log.d(TAG, "Sending push heartbeat, interval " + interval + " min");
		context.sendBroadcast(new Intent(GTALK_HEARTBEAT));
		context.sendBroadcast(new Intent(MCS_HEARTBEAT));
	}

	private static boolean isOnWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null || cm.getActiveNetwork() == null) {
			return false;
		}
		NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}
}
