package com.lanvino.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;

/**
 * Receives the actions chosen on the application's notifications and hands them to the service,
 * which takes them (see BriaVoipService).
 */
public class NotificationActionReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationActionReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive: " + intent.getAction());
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClass(context, ModuleClassFinder.instance.getServiceClass());
		serviceIntent.putExtra("EXTRA_INTENT_SOURCE", TAG);
		AndroidUtils.startServiceCompat(context, serviceIntent, TAG);
	}
}
