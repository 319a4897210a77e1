package com.lanvino.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Checks of Android run-time permissions.
 */
public final class PermissionHandler {

	private PermissionHandler() {
	}

	/** Whether the application holds the permission. */
	public static boolean checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
