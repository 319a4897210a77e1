package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that keeps the controllers running while no activity is shown. The running service
 * registers itself with setInstance; get() returns it, or null while no service runs.
 */
public class ControllersService extends Service {

	private static volatile ControllersService sInstance;

	public static ControllersService get() {
		return sInstance;
	}

	protected static void setInstance(ControllersService service) {
		sInstance = service;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
