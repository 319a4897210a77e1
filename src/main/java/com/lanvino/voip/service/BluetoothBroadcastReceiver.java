/*
 * Listens for SCO audio state, vendor headset, Bluetooth adapter connection and wired headset plug
 * broadcasts on behalf of the VoIP service. init must be called first: it stores the registering
 * context and registers this receiver with it. Each broadcast first checks that BriaVoipService
 * runs in this process. If it does not, the receiver unregisters from the stored context and drops
 * the intent; otherwise the intent goes to handleReceivedIntents.
 */
package com.lanvino.voip.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Process;

import com.lanvino.common.util.Log;

import java.util.List;

public class BluetoothBroadcastReceiver extends BroadcastReceiver 
{
	private static final String LOG_TAG = "BluetoothBroadcastReceiver";
	private Context mContext;
	
	/**
	 * Scans every running service and needs both this process's pid and the class name to match,
	 * so a same-named service in another process does not count; any exception yields false.
	 */
	private boolean isBriaServiceRunning(Context context, String serviceName)
	{
		boolean isRunning = false;
		
		try
		{
			int myPid = Process.myPid();
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			for (RunningServiceInfo service : services)
			{
			    if (myPid == service.pid && serviceName.equals(service.service.getClassName()))
			    {
					isRunning = true;
			        break;
			    }
			}
		} 
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Exception", ex);
		}

		return isRunning;
	}	
	
	public void init(Context context)
	{
		mContext = context;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (!isBriaServiceRunning(context, BriaVoipService.class.getName()))
		{
			try
			{
				if (mContext != null)
					mContext.unregisterReceiver(this);
			}
			catch (Exception ex) {}
			
			return;
		}

		handleReceivedIntents(context, intent);
	}
	
	private void handleReceivedIntents(Context context, Intent intent)
	{
	}
}
