package com.lanvino.common.util.device;

import android.os.Build;

/**
 * The device the application runs on, as far as the application treats devices differently.
 */
public class Device {

	public boolean isHoneywell() {
		return "Honeywell".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The version of the device's operating system (Android release, e.g. "14"). */
	public String getFirmwareVersion() {
		return Build.VERSION.RELEASE;
	}
}
