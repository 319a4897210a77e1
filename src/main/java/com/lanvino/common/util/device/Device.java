package com.lanvino.common.util.device;

import android.os.Build;

/**
 * The device the application runs on, as far as the application treats devices differently.
 */
public class Device {

	/** The makers that the application treats apart; every other maker is Other. */
	public enum EManufacturer {
		Samsung,
		Other
	}

	public EManufacturer getManufacturer() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) ? EManufacturer.Samsung : EManufacturer.Other;
	}

	public boolean isHoneywell() {
		return "Honeywell".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Manufacturer and model of the device, e.g. "Google Pixel 8". */
	public String getDeviceModelVerbose() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** The version of the device's operating system (Android release, e.g. "14"). */
	public String getFirmwareVersion() {
		return Build.VERSION.RELEASE;
	}
}
